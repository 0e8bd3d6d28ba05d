// Stand-in for the Intune MAM SDK (device management), which no registry here serves.
package com.microsoft.intune.mam.client.app

import android.app.Activity
import android.content.pm.PackageManager

/**
 * Management checks for an activity: no management service runs here, so no app is managed.
 */
@Suppress("ClassName")
object m0_2 {
    private const val COMPANY_PORTAL_PACKAGE = "com.microsoft.windowsintune.companyportal"

    /** Whether the app is managed. */
    @JvmStatic
    fun s(activity: Activity): Boolean = false

    /** Whether the Company Portal app is installed, as the package manager reports it. */
    @JvmStatic
    fun q(activity: Activity): Boolean = try {
        activity.packageManager.getPackageInfo(COMPANY_PORTAL_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
