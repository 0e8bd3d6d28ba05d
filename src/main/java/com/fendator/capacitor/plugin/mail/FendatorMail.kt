/*
 * Exposes a Capacitor plugin named FendatorMail whose composeMail call resolves at once, with no
 * data and no other action.
 */
package com.fendator.capacitor.plugin.mail

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorMail", permissions = [])
public class FendatorMail: Plugin() {

    @PluginMethod
    public fun composeMail(call: PluginCall) {
        call.resolve()
    }
}
