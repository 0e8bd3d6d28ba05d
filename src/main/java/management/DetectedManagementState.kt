/*
 * Pairs a state with its account; toJSObject exposes only the state's name and whether an account
 * exists.
 */
package management

import com.getcapacitor.JSObject

/**
 * The result of one management state detection.
 */
class DetectedManagementState(private val state: ManagementState, private val account: AccountInfo?) {
    fun state(): ManagementState = state

    fun hasAccount(): Boolean = account != null

    fun toJSObject(): JSObject = JSObject().put("state", state.name).put("hasAccount", hasAccount())
}
