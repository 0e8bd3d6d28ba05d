package com.fendator.capacitor.plugin

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.fendator.capacitor.app.App

/**
 * The super class for all our plugins, containing the access to the app to refer to objects as the
 * dispatching queue for example
 */
open class FendatorPlugin : Plugin() {
    val app: App by lazy {
        bridge.activity.application as App
    }

    /**
     * Widened from protected to public so code outside the plugin can emit events through it.
     */
    public override fun notifyListeners(eventName: String, data: JSObject) {
        super.notifyListeners(eventName, data)
    }
}
