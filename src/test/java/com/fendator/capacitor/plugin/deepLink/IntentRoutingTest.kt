/*
 * Checks how incoming intents reach the web app: deep links, login tab redirects, the older
 * redirect handling and the Intune management log written on start. Each test starts a fresh
 * BridgeHost, subscribes to plugin events with an addListener call whose reply collects every
 * event, and then drives intents and lifecycle steps. Delivery depends on two conditions that the
 * tests set in separate steps: the web app has called notifyReadyForMessages, and the activity is
 * resumed.
 */
package com.fendator.capacitor.plugin.deepLink

import android.content.Intent
import android.net.Uri
import com.getcapacitor.CapConfig
import com.getcapacitor.Logger
import example.BridgeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import preferences.RedirectionHandlingPreferencesProvider

@RunWith(RobolectricTestRunner::class)
class IntentRoutingTest {
    /**
     * Builds an ACTION_VIEW intent, the only kind the deep link plugin is expected to pass on.
     */
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun deepLinkWaitsForReadyAndResumedAndKeepsOnlyTheNewest() {
        // The launch intent carries item/1, and later intents replace it before anything is sent.
        val host = BridgeHost.start(view("dustogo://open/item/1"))
        val urls = host.call("FendatorDeepLink.addListener", """{"eventName":"appUrlOpen"}""")
        host.intent(view("dustogo://open/item/42"))
        // An intent with another action is never reported and does not replace the pending link.
        host.intent(Intent("other.ACTION"))
        host.intent(view("https://app.example/item/7"))
        // Nothing is sent yet, because the web app has not said it is ready.
        assertTrue(urls.results.isEmpty())
        host.lifecycle("pause")
        // The plugin is ready now but paused, so the pending link still waits.
        host.call("FendatorDeepLink.notifyReadyForMessages")
        assertTrue(urls.results.isEmpty())
        // On resume only the newest view intent, https item/7, is sent, and the earlier item/1 and
        // item/42 are dropped; once ready and resumed, item/42 is sent as soon as it arrives.
        host.lifecycle("resume")
        host.intent(Intent("other.ACTION"))
        host.intent(view("dustogo://open/item/42"))
        assertEquals(
            listOf("https://app.example/item/7", "dustogo://open/item/42"),
            urls.results.map { it.getString("url") },
        )
    }

    @Test
    fun loginTabReportsItsRedirectOnceAndACancelWithoutOne() {
        val host = BridgeHost.start()
        val closed = host.call("FendatorTabs.addListener", """{"eventName":"closed"}""")
        // A url made only of blank space counts as missing.
        assertEquals("url parameter of call is missing", host.call("FendatorTabs.openLoginTab", """{"url":" "}""").error)
        val tab = host.call("FendatorTabs.openLoginTab", """{"url":" https://login.example/a "}""")
        assertEquals("https://login.example/a", host.started().single().dataString)
        host.intent(view("dustogo://auth?code=1"))
        // A second tab that gets no redirect is reported on the next resume as cancelled, with its
        // own url.
        host.call("FendatorTabs.openLoginTab", """{"url":"https://login.example/b"}""")
        host.lifecycle("pause")
        host.lifecycle("resume")
        // Exactly two closed events: the redirect is reported once, and the later pause and resume
        // add only the cancel.
        assertEquals(2, closed.results.size)
        val (redirect, cancel) = closed.results
        assertEquals(tab.data.getString("tabId"), redirect.getString("tabId"))
        assertEquals("dustogo://auth?code=1", redirect.getJSObject("result")!!.getString("url"))
        assertEquals(false, redirect.getJSObject("result")!!.getBool("userCancelled"))
        assertEquals("https://login.example/b", cancel.getJSObject("result")!!.getString("url"))
        assertEquals(true, cancel.getJSObject("result")!!.getBool("userCancelled"))
    }

    @Test
    fun oldLoginTabHandlingStillDeliversTheRedirectOnce() {
        val host = BridgeHost.start()
        host.call(
            "FendatorParse.revertToOldRedirectionHandling",
            """{"useOldHandlingForPushNotifications":false,"useOldHandlingForLoginTab":true}""",
        )
        // Choosing the old handling for the login tab turns the redirection handling preference
        // off.
        assertEquals(false, RedirectionHandlingPreferencesProvider.create(host.activity).isEnabled())
        val closed = host.call("FendatorTabs.addListener", """{"eventName":"closed"}""")
        host.call("FendatorTabs.openLoginTab", """{"url":"https://login.example/a"}""")
        host.intent(view("dustogo://auth?code=2"))
        // With the old handling, the redirect is reported after stop and start, and only once.
        host.lifecycle("stop")
        host.lifecycle("start")
        assertEquals(listOf("dustogo://auth?code=2"), closed.results.map { it.getJSObject("result")!!.getString("url") })
    }

    @Test
    fun startLogsManagementStateWhenIntuneLoggingIsOn() {
        val host = BridgeHost.start()
        Logger.init(CapConfig.Builder(host.activity).create()) // device log on, as in a debuggable build
        host.call("FendatorSystem.enableIntuneLogging", """{"enabled":true}""")
        host.lifecycle("stop")
        host.lifecycle("start")
        // This log line appears only when Intune logging is on and the app goes through stop and
        // start; with no Intune setup on the device, both values are false.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("isManagedApp: false, isCompanyPortalInstalled: false") })
        host.call("FendatorSystem.enableIntuneLogging", "{}")
    }
}
