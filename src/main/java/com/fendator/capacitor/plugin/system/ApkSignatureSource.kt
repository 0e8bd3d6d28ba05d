package com.fendator.capacitor.plugin.system

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

/**
 * Reads the certificate this app's package is signed with.
 */
class ApkSignatureSource(private val packageManager: PackageManager, private val packageName: String) {

    /**
     * The first certificate that signs the APK's contents; throws when the package has none.
     */
    fun signature(): Signature {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }
        return signatures?.firstOrNull() ?: throw IllegalStateException("No signing certificate for $packageName")
    }

    companion object {
        fun forActivity(activity: Activity) = ApkSignatureSource(activity.packageManager, activity.packageName)
    }
}
