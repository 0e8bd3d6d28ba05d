package intents

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Launch intents as the package manager gives them.
 */
object LaunchIntents {
    /** The launch intent of the app that handles [url], or null when no installed app does. */
    fun forPackage(packageManager: PackageManager, url: String): Intent? {
        val handler = packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0) ?: return null
        return packageManager.getLaunchIntentForPackage(handler.activityInfo.packageName)
    }
}
