package management

import android.app.Activity

/**
 * Detects the app's management state for the screen in [activity].
 */
interface ManagementStateProvider {
    fun detectManagementState(activity: Activity): DetectedManagementState
}
