/*
 * Lets the web layer check whether the device has a secure lock screen, through
 * KeyguardManager.isKeyguardSecure, and open the system screen for setting a new password through
 * an ACTION_SET_NEW_PASSWORD intent.
 */
package com.fendator.capacitor.plugin.passcode

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode", permissions = [])
public class FendatorPasscode : Plugin() {

    @PluginMethod
    public fun deviceHasPasscode(call: PluginCall) {
        val keyguardManager = bridge.activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        call.resolve(JSObject().put("hasPasscode", keyguardManager.isKeyguardSecure))
    }

    @PluginMethod
    public fun openPasscodeSettings(call: PluginCall) {
        val intent = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
        // Resolves as soon as the settings screen is launched, not when the user leaves it.
        bridge.activity.startActivity(intent)
        call.resolve()
    }

}
