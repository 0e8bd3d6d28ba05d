// Stand-in for the Intune MAM SDK (device management), which no registry here serves.
package com.microsoft.intune.mam.client.app

import android.app.Application

/**
 * The managed application base class: the app's own start-up code runs in [onMAMCreate].
 */
abstract class MAMApplication : Application() {

    final override fun onCreate() {
        super.onCreate()
        onMAMCreate()
    }

    open fun onMAMCreate() {}
}
