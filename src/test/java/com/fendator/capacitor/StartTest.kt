/*
 * Checks that starting the app through BridgeHost loads the production configuration and leaves
 * the bridge with every expected plugin registered under its own id. It also checks that the
 * WebView's chrome client is the fullscreen video plugin.
 */
package com.fendator.capacitor

import app.fullscreen.FullscreenVideoPlugin
import core.AppConfig
import example.BridgeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appLoadsConfigAndMainActivityRegistersThePlugins() {
        val host = BridgeHost.start()
        assertEquals("production", AppConfig.getEnvironment())
        // Each name is looked up on the bridge, and the handle id of the plugin found must equal
        // that same name.
        listOf(
            "FendatorAnalytics", "FendatorChirper", "FendatorDeepLink", "FendatorDocumentViewer", "FendatorFilePicker",
            "FendatorIntuneMsal", "FendatorMail", "FendatorParse", "FendatorPasscode", "FendatorPodcast",
            "FendatorSystem", "FendatorTabs",
        ).forEach { assertEquals(it, host.bridge.getPlugin(it).instance.pluginHandle.id) }
        assertTrue(shadowOf(host.bridge.webView).webChromeClient is FullscreenVideoPlugin)
    }
}
