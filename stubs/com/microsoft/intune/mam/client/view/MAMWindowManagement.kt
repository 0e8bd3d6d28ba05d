// Stand-in for the Intune MAM SDK (device management), which no registry here serves.
package com.microsoft.intune.mam.client.view

import android.view.Window

/**
 * Window flag changes as a managed app makes them.
 */
object MAMWindowManagement {
    /** Clears [flags] from the window's flags. */
    @JvmStatic
    fun clearFlags(window: Window, flags: Int) {
        window.clearFlags(flags)
    }
}
