package permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for POST_NOTIFICATIONS from [activity], for Android 13 and later where posting notifications
 * needs that runtime permission.
 */
class ActivityNotificationPermissionRequester(private val activity: Activity) : NotificationPermissionRequester {

    override fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    override fun requestPermission() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
    }

    private companion object {
        const val REQUEST_CODE = 7301
    }
}
