/*
 * Hosts the Capacitor bridge and routes intents. onCreate registers the app's plugins, may lock
 * the screen to portrait, builds the bridge, then installs a fullscreen-video chrome client, a
 * window-insets listener and the screenshot preference. Intents carrying push data reach
 * FendatorParse either at once in onNewIntent or later in onResume, depending on
 * RedirectionHandlingPreferenceStore. When redirection handling is off, every intent is also
 * handed to FendatorTabs. Both lifecycle methods read the same lazily made store.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.fullscreen.FullscreenVideoPlugin
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.chirper.FendatorChirper
import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.documentViewer.FendatorDocumentViewer
import com.fendator.capacitor.plugin.filePicker.FendatorFilePicker
import com.fendator.capacitor.plugin.intuneMsal.FendatorIntuneMsal
import com.fendator.capacitor.plugin.mail.FendatorMail
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.passcode.FendatorPasscode
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.plugin.system.fendatorSystem
import com.fendator.capacitor.plugin.tabs.FendatorTabs
import com.getcapacitor.BridgeActivity
import com.ralvabex.dustogo.R
import kotlin.math.roundToInt
import redirection.RedirectionHandlingPreferenceStore

class MainActivity : BridgeActivity() {

    /**
     * Made on first use, in onNewIntent or onResume, so it is never built at construction before
     * the activity has its context.
     */
    private val redirectionHandling by lazy { RedirectionHandlingPreferenceStore.from(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, which creates the bridge from the plugins registered so
        // far; classes registered later would not be loaded.
        registerPlugins(
            listOf(
                FendatorAnalytics::class.java,
                FendatorChirper::class.java,
                FendatorDeepLink::class.java,
                FendatorDocumentViewer::class.java,
                FendatorFilePicker::class.java,
                FendatorIntuneMsal::class.java,
                FendatorMail::class.java,
                FendatorParse::class.java,
                FendatorPasscode::class.java,
                FendatorPodcast::class.java,
                FendatorSystem::class.java,
                FendatorTabs::class.java,
            )
        )
        // Phones stay in portrait until the web app allows any orientation (FendatorSystem reads this at load).
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Creates the bridge and its web view, so every line below that uses bridge must come
        // after this call.
        super.onCreate(savedInstanceState)
        // Takes the place of any chrome client set during super.onCreate.
        bridge.webView.webChromeClient = FullscreenVideoPlugin(bridge)
        // Runs on each insets change; passing the insets on to ViewCompat.onApplyWindowInsets
        // keeps the default handling for the view tree.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            onWindowInsets(insets)
            ViewCompat.onApplyWindowInsets(view, insets)
        }
        FendatorSystem.applyScreenshotPreference(this)
    }

    /**
     * Stores the system bar insets in px and dp for FendatorSystem and tells the web app about them.
     */
    private fun onWindowInsets(insets: WindowInsetsCompat) {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val density = resources.displayMetrics.density
        // For example, a 63 px status bar at density 2.625 gives 24 dp, and 126 px at the bottom
        // gives 48 dp.
        val topDp = (bars.top / density).roundToInt()
        val bottomDp = (bars.bottom / density).roundToInt()
        FendatorSystem.setScreenDensity(density)
        FendatorSystem.setTopInsetPx(bars.top)
        FendatorSystem.setBottomInsetPx(bars.bottom)
        FendatorSystem.setTopInsetDp(topDp)
        FendatorSystem.setBottomInsetDp(bottomDp)
        // Safe calls: when either is null nothing is sent to the web app, but the values stored
        // above are still updated.
        bridge?.fendatorSystem?.notifyWindowInsetsChanged(topDp, bottomDp)
    }

    /**
     * Colours the status bar like the top edge of the web content, with dark icons on a light colour.
     */
    fun updateStatusBarColor() {
        val webView = bridge.webView
        val width = webView.measuredWidth
        // Before the first layout the width is 0, and createBitmap rejects a zero width.
        if (width == 0) return
        // The bitmap is only one pixel high, so drawing the whole web view into it keeps only its
        // top row.
        val topEdge = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888)
        webView.draw(Canvas(topEdge))
        // Samples the middle of that row.
        val color = topEdge.getPixel(width / 2, 0)
        topEdge.recycle()
        window.statusBarColor = color
        // A white edge (luminance 1.0) gives dark icons, and a black edge (0.0) gives light icons.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(color) > 0.5
    }

    /**
     * Also receives the launch intent, through BridgeActivity.load. Push intents reach FendatorParse here, or on
     * resume with the old push handling; with the old login tab handling the redirect waits in FendatorTabs.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes the new intent the one getIntent returns, which is the intent onResume checks.
        setIntent(intent)
        if (intent.hasExtra(PUSH_DATA) && !redirectionHandling.useOldHandlingForPushNotifications()) {
            plugin<FendatorParse>("FendatorParse")?.handleNewIntent(intent)
        }
        if (!redirectionHandling.isEnabled()) {
            // When redirection handling is off, FendatorTabs receives every intent, whether or not
            // it carries push data.
            plugin<FendatorTabs>(FendatorTabs.PLUGIN_NAME)?.setPendingIntent(intent)
        }
    }

    /** The old push handling forwards the activity's push intent when it resumes, once. */
    override fun onResume() {
        super.onResume()
        if (intent.hasExtra(PUSH_DATA) && redirectionHandling.useOldHandlingForPushNotifications()) {
            // The plugin gets a copy that still holds the push data, and the extra is then removed
            // from the activity's own intent, so a later resume does not forward it again.
            plugin<FendatorParse>("FendatorParse")?.handleNewIntent(Intent(intent))
            intent.removeExtra(PUSH_DATA)
        }
    }

    /**
     * Gives null when the bridge or the plugin is missing, or when its instance is not a T;
     * reified lets the cast check T.
     */
    private inline fun <reified T> plugin(name: String): T? = bridge?.getPlugin(name)?.instance as? T

    private companion object {
        /**
         * The extra key whose presence marks an intent as a push notification.
         */
        const val PUSH_DATA = "com.parse.Data"
    }
}
