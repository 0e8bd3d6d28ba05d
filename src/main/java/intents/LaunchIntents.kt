package intents

import android.content.Intent
import android.content.pm.PackageManager

/**
 * Launch intents as the package manager gives them.
 */
object LaunchIntents {
    /** The launch intent for the package named [url], or null when no such package can be launched. */
    fun forPackage(packageManager: PackageManager, url: String): Intent? =
        packageManager.getLaunchIntentForPackage(url)
}
