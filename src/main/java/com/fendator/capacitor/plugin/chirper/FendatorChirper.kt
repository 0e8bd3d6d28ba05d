/*
 * Two Capacitor plugin methods share the tag from the companion object; each writes one info line
 * and then resolves its call without result data.
 */
package com.fendator.capacitor.plugin.chirper

import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * NOP for Android, the calls are only logged and resolved
 */

@CapacitorPlugin(name = "FendatorChirper", permissions = [])
class FendatorChirper : Plugin() {

    @PluginMethod
    fun deactivate(call: PluginCall) {
        Logger.info(PUSH_LOG_TAG, "received deactivate call")
        // Resolving with no data still completes the web side's pending call.
        call.resolve()
    }

    @PluginMethod
    fun registerAndActivate(call: PluginCall) {
        Logger.info(PUSH_LOG_TAG, "received registerAndActivate call")
        call.resolve()
    }

    companion object {
        /**
         * Both methods use this tag, so their entries can be found together in the log.
         */
        const val PUSH_LOG_TAG = "PUSH"
    }
}
