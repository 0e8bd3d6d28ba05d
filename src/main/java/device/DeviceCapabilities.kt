package device

import android.os.Build

/**
 * What the Android version of this device asks of the app.
 */
object DeviceCapabilities {

    /**
     * Android 13 (API 33) and later need the POST_NOTIFICATIONS runtime permission to show notifications.
     */
    fun requiresNotificationPermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
