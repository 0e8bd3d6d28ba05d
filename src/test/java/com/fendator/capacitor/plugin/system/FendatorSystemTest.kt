/*
 * Checks the system, passcode, mail, chirper and fullscreen video plugins on one started host per
 * test: status bar re-tinting, phone and tablet orientation, window insets in dp, telephone links,
 * the screenshot flag, the well-known config values and video shown over the window. Calls go
 * through call and ok, which add the FendatorSystem prefix to a bare method name. Some tests set
 * Robolectric qualifiers to change the screen width or density, and others register fake
 * activities so that intent resolution has something to match.
 */
package com.fendator.capacitor.plugin.system

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD
import android.content.ComponentName
import android.content.Intent.ACTION_DIAL
import android.content.Intent.ACTION_MAIN
import android.content.Intent.ACTION_VIEW
import android.content.Intent.CATEGORY_LAUNCHER
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT as PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR as SENSOR
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.WebChromeClient.CustomViewCallback
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type.systemBars
import example.BridgeHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FendatorSystemTest {
    private val host = BridgeHost.start()
    /**
     * Read again on each use, so it always gives the host's current activity.
     */
    private val a get() = host.activity

    /**
     * A name that already contains a dot, such as "FendatorPasscode.deviceHasPasscode", is sent as
     * it is.
     */
    private fun call(m: String, options: String = "{}") = host.call(if ('.' in m) m else "FendatorSystem.$m", options)

    /**
     * Returns only the reply data, for calls that are expected to succeed.
     */
    private fun ok(m: String, options: String = "{}") = call(m, options).data

    @Test
    fun statusBarColorIsReappliedLater() {
        // The color is set to 7 so that any change made by the plugin can be seen.
        val w = a.window.apply { statusBarColor = 7 }
        val times = mutableListOf<Int>()
        ok("updateStatusBarColor")
        // Moves the main looper 1 ms at a time for 1500 ms and records each ms in which the color
        // changed away from 7, then sets it back.
        for (t in 1..1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            if (w.statusBarColor != 7) times += t.also { w.statusBarColor = 7 }
            if (t == 150) ok("updateStatusBarColor")
        }
        // From the call at 0 only 100 appears; the call at 150 gives 250, 450, 950 and 1450, which
        // is 100, 300, 800 and 1300 ms later, and the first call leaves no later change.
        assertEquals(listOf(100, 250, 450, 950, 1450), times)
    }

    @Test
    fun phoneOrientation() {
        val first = a
        // Records the orientation at start and after each call: PORTRAIT, then SENSOR, then
        // PORTRAIT.
        val seen = listOf(a.requestedOrientation) + listOf("allowAnyOrientation", "forcePortrait").map { ok(it); a.requestedOrientation }
        ok("allowAnyOrientation")
        // After a switch to landscape the activity must still be the same instance and still be on
        // SENSOR.
        host.controller.configurationChange(Configuration(a.resources.configuration).apply { orientation = ORIENTATION_LANDSCAPE })
        assertEquals(listOf("phone", PORTRAIT, SENSOR, PORTRAIT, SENSOR, true),
            listOf(ok("getUserInterfaceIdiom").getString("idiom")) + seen + a.requestedOrientation + (a === first))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletOrientationStays() {
        val before = a.requestedOrientation
        // On a 600 dp wide screen both calls leave the orientation as it was.
        listOf("allowAnyOrientation", "forcePortrait").forEach { ok(it) }
        assertEquals(listOf("tablet", before), listOf(ok("getUserInterfaceIdiom").getString("idiom"), a.requestedOrientation))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun windowInsetsInDp() {
        val events = call("addListener", """{"eventName":"windowInsetsChanged"}""")
        // Sends system bar insets of 48 px at the top and 96 px at the bottom.
        ViewCompat.dispatchApplyWindowInsets(a.window.decorView,
            WindowInsetsCompat.Builder().setInsets(systemBars(), Insets.of(0, 48, 0, 96)).build())
        host.drain()
        // At xhdpi, two px per dp, 48 px and 96 px become 24 and 48.
        val expected = """{"topInset":24,"bottomInset":48}"""
        assertEquals(listOf(expected, expected), listOf(events.data.toString(), ok("getWindowInsets").toString()))
    }

    @Test
    fun telephoneUrl() {
        val completed = { o: String -> ok("openTelephoneUrl", o).getBoolean("completed") }
        val tel = """{"url":"tel:+4930123"}"""
        assertEquals(true, completed(tel))
        // The default dialer is opened with ACTION_DIAL and the tel: url.
        assertEquals(ACTION_DIAL to "tel:+4930123", host.started().last().let { it.action to it.dataString })
        assertEquals("Must provide a url to open", call("openTelephoneUrl").error)
        // A url that does not use the tel: scheme is rejected.
        assertEquals("Must provide a telephone url", call("openTelephoneUrl", """{"url":"https://a.test"}""").error)
        // From here on, an intent starts only if an activity matches it, and none matches
        // ACTION_DIAL, so the call reports completed false.
        shadowOf(a.application).checkActivities(true)
        assertEquals(false, completed(tel))
        val dialer = ComponentName("com.example.voip", "com.example.voip.Main")
        shadowOf(a.packageManager).apply { // no ACTION_DIAL handler: the tel: handler's launch intent
            addActivityIfNotPresent(dialer)
            listOf(IntentFilter(ACTION_MAIN).apply { addAction(ACTION_VIEW); addDataScheme("tel") }, IntentFilter(ACTION_MAIN))
                .forEach { addIntentFilterForActivity(dialer, it.apply { addCategory(CATEGORY_LAUNCHER) }) }
        }
        assertEquals(true, completed(tel))
        // The fallback launches the tel: app's component with the same url.
        assertEquals(dialer to "tel:+4930123", host.started().last().let { it.component to it.dataString })
    }

    @Test
    fun screenshotSetting() {
        // True when FLAG_SECURE is set on the host's window.
        fun secure(h: BridgeHost) = h.activity.window.attributes.flags and FLAG_SECURE != 0
        ok("setScreenshotsEnabled", """{"enable":false}""")
        // The setting also applies to an activity started after it, which is a second BridgeHost
        // here.
        assertEquals(listOf(true, true), listOf(secure(host), secure(BridgeHost.start())))
        ok("setScreenshotsEnabled", """{"enable":true}""")
        assertEquals(false, secure(host))
    }

    @Test
    fun wellKnownConfig() {
        // Without signing info on the package, the signature cannot be read.
        assertEquals("Failed to retrieve signature", call("getWellKnownConfigOptions").error)
        shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(-85, 1, 95)))) }
        // Each signature byte is shown as two uppercase hex digits joined by colons, for example
        // -85, 1, 95 gives AB:01:5F, and the package name is added.
        assertEquals("""{"androidSigningKeySignature":"AB:01:5F","androidPackageName":"com.ralvabex.dustogo"}""",
            ok("getWellKnownConfigOptions").toString())
    }

    @Test
    fun noOpCallsResolve() {
        // Each of these calls must resolve with a reply.
        listOf("disableScrolling", "FendatorMail.composeMail", "FendatorChirper.registerAndActivate",
            "FendatorChirper.deactivate").forEach { ok(it) }
    }

    @Test
    fun passcode() {
        val has = { ok("FendatorPasscode.deviceHasPasscode").getBoolean("hasPasscode") }
        assertEquals(false, has())
        // A secure keyguard counts as a passcode.
        shadowOf(a.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        assertEquals(true, has())
        // Opening the settings starts the new password screen.
        ok("FendatorPasscode.openPasscodeSettings")
        assertEquals(ACTION_SET_NEW_PASSWORD, host.started().last().action)
    }

    @Test
    fun fullscreenVideo() {
        val c = a.window.insetsController!!
        // Only the system bar bits of the types the window has asked to show.
        val bars = { c.requestedVisibleTypes and systemBars() }
        val video = FrameLayout(a)
        var hidden = 0
        val client = shadowOf(host.bridge.webView).webChromeClient!!
        client.onShowCustomView(video, CustomViewCallback { hidden++ })
        // The video is added to the decor view, the system bars are hidden and the bar behavior is
        // set to 2.
        assertEquals(listOf(a.window.decorView, 0, 2), listOf(video.parent, bars(), c.systemBarsBehavior))
        client.onHideCustomView()
        // A second hide with no video shown must not call the callback again, so hidden stays 1.
        client.onHideCustomView()
        assertEquals(listOf(null, systemBars(), 1), listOf(video.parent, bars(), hidden))
    }
}
