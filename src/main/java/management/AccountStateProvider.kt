/*
 * Looks up the current account's enrollment status with app management by UPN and account id. Only
 * ENROLLMENT_SUCCEEDED counts as managed. A null account skips the lookup and is unmanaged. The
 * account is returned together with the state.
 */
package management

import android.app.Activity
import com.microsoft.intune.mam.policy.MAMEnrollmentManager

/**
 * Managed means the signed-in account (from [accountInfoProvider]) is enrolled with app management.
 */
class AccountStateProvider(private val accountInfoProvider: () -> AccountInfo?) : ManagementStateProvider {
    override fun detectManagementState(activity: Activity): DetectedManagementState {
        val account = accountInfoProvider()
        val status = account?.let { MAMEnrollmentManager.getRegisteredAccountStatus(it.upn, it.accountId) }
        val state = if (status == MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED) {
            ManagementState.MANAGED
        } else {
            ManagementState.UNMANAGED
        }
        return DetectedManagementState(state, account)
    }
}
