/*
 * Exposes Capacitor plugin calls that let the web layer refresh the status bar, lock or free
 * orientation, read window insets, open the dialer, block screenshots and read the app's signing
 * details. Each plugin instance holds the orientation captured in load and the pending status bar
 * job. Insets, screen density and the Intune logging switch live in the companion, where internal
 * setters and getters reach them without a plugin instance. The screenshot setting is written to
 * preferences first and then read back by applyScreenshotPreference, so the stored value is what
 * reaches the window.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.net.Uri
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.appcompat.app.AppCompatActivity
import com.ralvabex.dustogo.R
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.microsoft.intune.mam.client.view.MAMWindowManagement
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.FendatorPlugin
import encoding.HexEncoder
import intents.LaunchIntents
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import preferences.ContextPreferences
import preferences.Preferences

@CapacitorPlugin(name = "FendatorSystem", permissions = [])
class FendatorSystem : FendatorPlugin() {

  /**
   * Built on first use from the current activity, so no signature source exists until
   * getWellKnownConfigOptions runs.
   */
  private val apkContent: ApkSignatureSource by lazy { ApkSignatureSource.forActivity(activity) }

  private var statusBarUpdateJob: Job? = null
  private val coroutineScope =
    CoroutineScope(Dispatchers.Main + SupervisorJob())

  /**
   * Set once in load; when it is false, allowAnyOrientation and forcePortrait leave the
   * orientation untouched.
   */
  var isPortraitDevice: Boolean = false

  override fun load() {
    super.load()

    isPortraitDevice = activity.requestedOrientation == SCREEN_ORIENTATION_PORTRAIT
  }

  private fun windowInsetsData(topInset: Int, bottomInset: Int): JSObject {
    return JSObject().apply {
      put("topInset", topInset)
      put("bottomInset", bottomInset)
    }
  }

  @PluginMethod
  fun updateStatusBarColor(call: PluginCall) {
    // Cancel existing job if it's still running
    statusBarUpdateJob?.cancel()
    // Each call cancels the previous job, so repeated calls restart the schedule instead of
    // stacking updates.
    statusBarUpdateJob = coroutineScope.launch {
      // The delays add up, so updates run about 100, 300, 800 and 1300 ms after the call;
      // call.resolve below runs at once, before any of them.
      val delays = listOf(100L, 200L, 500L, 500L)
      delays.forEach { delayMs ->
        delay(delayMs)
        // Skips the update for this step once the job is no longer active.
        if (!coroutineContext.isActive) return@forEach
        (activity as MainActivity).updateStatusBarColor()
      }
    }

    call.resolve()
  }

  @PluginMethod
  fun allowAnyOrientation(call: PluginCall) {
    if (isPortraitDevice) {
      activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR
    }

    call.resolve()
  }

  @PluginMethod
  fun forcePortrait(call: PluginCall) {
    if (isPortraitDevice) {
      activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
    }

    call.resolve()
  }

  fun notifyWindowInsetsChanged(topInset: Int, bottomInset: Int) {
    notifyListeners(
      "windowInsetsChanged",
      windowInsetsData(topInset, bottomInset),
    )
  }

  @PluginMethod
  fun disableScrolling(call: PluginCall) {
    call.resolve()
  }

  @PluginMethod
  fun getUserInterfaceIdiom(call: PluginCall) {
    // The idiom comes from a boolean resource, not from screen size, so phone versus tablet
    // follows whichever resource qualifier sets portrait_only.
    val isPortraitOnly = activity.resources.getBoolean(
      R.bool.portrait_only,
    )
    val idiom = if (isPortraitOnly) {
      "phone"
    } else {
      "tablet"
    }
    val result = JSObject()
    result.put("idiom", idiom)
    call.resolve(result)
  }

  @PluginMethod
  fun enableIntuneLogging(call: PluginCall) {
    // A missing or null flag is not equal to true and turns logging off; the value sits in the
    // companion and logIntune reads it for every message.
    isIntuneLoggingEnabled = call.getBoolean("enabled") == true
    call.resolve()
  }

  @PluginMethod
  fun getWindowInsets(call: PluginCall) {
    // Returns the dp values last set through the companion setters; both stay 0 until something
    // sets them.
    call.resolve(windowInsetsData(topInsetDp, bottomInsetDp))
  }

  @PluginMethod
  fun openTelephoneUrl(call: PluginCall) {
    val telePhoneUrl = call.getString("url")

    if (telePhoneUrl == null) {
      call.reject("Must provide a url to open")
      return
    }

    // startsWith is case sensitive, so "TEL:123" is rejected.
    if (!telePhoneUrl.startsWith("tel:")) {
      call.reject("Must provide a telephone url")
      return
    }

    // completed is true if either the dial intent or the fallback intent started an activity, and
    // false only when both threw.
    val dialed = fireDialerIntent(telePhoneUrl)
    val returnObject = JSObject().put("completed", dialed)

    call.resolve(returnObject)
  }

  fun fireDialerIntent(telephoneUrl: String): Boolean {
    val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse(telephoneUrl))

    return try {
      fireIntentFromActivity(dialIntent)
      true
    } catch (t: Exception) {
      fireFallbackIntent(telephoneUrl)
    }
  }

  fun fireFallbackIntent(url: String): Boolean {
    val fallbackIntent = getLaunchIntentForPackage(url)

    return try {
      fireIntentFromActivity(fallbackIntent)
      true
    } catch (t: Exception) {
      false
    }
  }

  fun getLaunchIntentForPackage(url: String): Intent? {
    return LaunchIntents.forPackage(
      activity.packageManager,
      url,
    )?.apply {
      data = Uri.parse(url)
    }
  }

  fun fireIntentFromActivity(intent: Intent?) {
    activity.startActivity(intent)
  }

  @PluginMethod
  fun setScreenshotsEnabled(call: PluginCall) {
    // A missing flag counts as false, so leaving it out blocks screenshots; the preference stores
    // the inverse, so enable true writes false.
    val enabled = call.getBoolean(KEY_SCREENSHOT_ENABLED) == true
    preferencesFor(activity).putBoolean(PREF_DISABLE_SCREENSHOTS, !enabled)

    applyScreenshotPreference(activity)
    call.resolve()
  }

  @PluginMethod
  fun getWellKnownConfigOptions(call: PluginCall) {
    val signature =
      try {
        // The hex text is requested with a ":" separator and uppercased below; any failure rejects
        // the call, and the return skips resolve.
        HexEncoder.toHex(apkContent.signature().toByteArray(), ":")
      } catch (e: Exception) {
        e.printStackTrace()
        call.reject("Failed to retrieve signature")
        return
      }

    val result = JSObject().apply {
      put("androidSigningKeySignature", signature.uppercase())
      put("androidPackageName", activity.packageName)
    }

    call.resolve(result)
  }

  companion object {

    const val KEY_SCREENSHOT_ENABLED = "enable"
    const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"

    /**
     * Chosen once per process when the companion is initialised, and prefixed to every Intune log
     * line.
     */
    private val sessionIdentifierForLogging = Math.abs(Random.nextInt())
    private var isIntuneLoggingEnabled = false

    /**
     * Pixel and dp insets are stored separately with no conversion here; each value must be set
     * through its own setter.
     */
    private var topInsetPx: Int = 0
    private var bottomInsetPx: Int = 0
    private var topInsetDp: Int = 0
    private var bottomInsetDp: Int = 0
    private var screenDensity = 1.0f

    internal fun getBottomInsetPx() = bottomInsetPx
    internal fun setBottomInsetPx(px: Int) { bottomInsetPx = px }
    internal fun getTopInsetPx() = topInsetPx
    internal fun setTopInsetPx(px: Int) { topInsetPx = px }

    internal fun setBottomInsetDp(value: Int) { bottomInsetDp = value }
    internal fun setTopInsetDp(value: Int) { topInsetDp = value }

    internal fun isIntuneLoggingEnabled() = isIntuneLoggingEnabled
    internal fun getSessionIdentifierForLogging() = sessionIdentifierForLogging

    internal fun setScreenDensity(value: Float) {
      screenDensity = value
    }

    internal fun getScreenDensity(): Float = screenDensity

    /**
     * Builds a new ContextPreferences on every call, with no caching.
     */
    internal fun preferencesFor(context: Context): Preferences {
      return ContextPreferences(context)
    }

    internal fun applyScreenshotPreference(activity: AppCompatActivity) {
      val isScreenshotsDisabled = preferencesFor(activity)
        .getBoolean(PREF_DISABLE_SCREENSHOTS, false)

      // The preference is read on the calling thread; only the window flag change is posted to the
      // UI thread.
      activity.runOnUiThread { applyScreenshotFlag(isScreenshotsDisabled, activity) }
    }

    private fun applyScreenshotFlag(disabled: Boolean, activity: AppCompatActivity) {
      if (disabled) {
        activity.window.addFlags(FLAG_SECURE)
      } else {
        MAMWindowManagement.clearFlags(activity.window, FLAG_SECURE)
      }
    }
  }
}
