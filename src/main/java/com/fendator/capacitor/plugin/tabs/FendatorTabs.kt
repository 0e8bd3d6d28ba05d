/*
 * Bridges JavaScript calls to native tabs: a login flow opened in a Custom Tab, and in-app modal
 * web views tracked by the call id that opened them. The login flow keeps loginTabId and
 * loginTabUrl from openLoginTab until a redirect intent or a return to the app reports a "closed"
 * event through notifyListeners, after which both are cleared. Redirect intents arrive either
 * directly through handleOnNewIntent or are parked by setPendingIntent and replayed in
 * handleOnStart, with isIntentHandled stopping a second redirect from being taken. Modal calls
 * look up their ModalView by tabId and run UI work on the main thread, and permission requests
 * chain camera then location through the permission callbacks.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.browser.customtabs.CustomTabsIntent
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.fendator.capacitor.plugin.FendatorPlugin
import com.fendator.capacitor.plugin.system.logIntune
import debug.DebugApi
import preferences.RedirectionHandlingPreferences
import preferences.RedirectionHandlingPreferencesProvider
import java.util.WeakHashMap

@CapacitorPlugin(
    name = FendatorTabs.PLUGIN_NAME,
    permissions = [
        Permission(alias = FendatorTabs.PERMISSION_FINE_LOCATION, strings = [
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ]),
        Permission(alias = FendatorTabs.PERMISSION_COARSE_LOCATION, strings = [
            Manifest.permission.ACCESS_COARSE_LOCATION
        ]),
        Permission(alias = FendatorTabs.PERMISSION_CAMERA, strings = [
            Manifest.permission.CAMERA
        ]),
    ])
class FendatorTabs : FendatorPlugin() {
    /**
     * Set once a redirect intent with data has been reported; setPendingIntent and handleOnStart
     * then ignore further intents until openLoginTab resets it.
     */
    private var isIntentHandled = false
    private var pendingIntent: Intent? = null
    /**
     * Keyed by the callbackId of the open call, which is also the tabId that sendEvent reports and
     * that later calls pass back.
     */
    val modalViews = WeakHashMap<String, ModalView>()

    /**
     * Non-null only while a login tab is outstanding; notifyLoginTabClosed sends nothing when it
     * is null, so a second close report is dropped.
     */
    var loginTabId: String? = null
    var loginTabUrl: String? = null
    private val redirectionHandlingPreferences: RedirectionHandlingPreferences by lazy {
        RedirectionHandlingPreferencesProvider.create(context)
    }
    private val debugApi: DebugApi by lazy { app.getDebugApi() }

    /**
     * Read by cameraPermissionsCallback to decide whether a location request follows the camera
     * request.
     */
    var needsLocationPermission = false

    companion object {
        private var _instance: FendatorTabs? = null

        /**
         * Assigned in handleOnStart; reading it before the plugin has started throws.
         */
        val instance: FendatorTabs
            get() = _instance ?: throw Exception("TabsPlugin not initialized!")

        const val PLUGIN_NAME = "FendatorTabs"
        val URL_PREFIX_ALLOW_LIST_CAMERA_PERM = listOf("https://app.greatdayhr.com/")
        /**
         * Same list object as for the camera, so a URL that matches one prefix list matches both.
         */
        val URL_PREFIX_ALLOW_LIST_LOCATION_PERM = URL_PREFIX_ALLOW_LIST_CAMERA_PERM

        const val PERMISSION_FINE_LOCATION = "permissionFineLocation"
        const val PERMISSION_COARSE_LOCATION = "permissionCoarseLocation"
        const val PERMISSION_CAMERA = "permissionCamera"

        const val LOCATION_CALLBACK_FUNCTION_NAME = "locationPermissionsCallback"
        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionsCallback"

        /**
         * Static so code holding only a call can emit events; the tabId is the call's callbackId,
         * matching the key used in modalViews.
         */
        fun sendEvent(call: PluginCall, event: TabEvent, data: JSObject) {
            val response = JSObject().apply {
                put("tabId", call.callbackId)
                put("result", data)
            }
            instance.notifyListeners(event.value, response)
        }
    }

    enum class TabEvent(val value: String) {
        CLOSED("closed"),
        BUTTON_PRESSED("buttonPressed"),
        LOAD_STARTED("loadStarted"),
        LOAD_FINISHED("loadFinished"),
        LOAD_ERROR("loadError")
    }

    override fun handleOnStart() {
        super.handleOnStart()
        _instance = this
        // With redirection handling enabled the pending intent is left untouched here; otherwise
        // it is reported at most once and cleared even if already handled, so it is never replayed
        // again.
        if (!redirectionHandlingPreferences.isEnabled()) {
            pendingIntent?.let {
                if (!isIntentHandled) {
                    sendIntuneLogForIntent(it, "handling intent in handleOnStart")
                    handleLoginTabIntent(it)
                }
                pendingIntent = null
            }
        }
        val isManagedApp = com.microsoft.intune.mam.client.app.m0_2.s(activity)
        val isCompanyPortalInstalled = com.microsoft.intune.mam.client.app.m0_2.q(activity)
        debugApi.logIntune("isManagedApp: $isManagedApp, isCompanyPortalInstalled: $isCompanyPortalInstalled")
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Coming back to the app without a redirect counts as a cancel. When a redirect arrived,
        // Android delivers onNewIntent before onResume, so handleLoginTabIntent has already
        // reported it and cleared loginTabId, and this call sends nothing.
        notifyLoginTabClosed(userCancelled = true, url = loginTabUrl)
    }

    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)
        sendIntuneLogForIntent(intent, "received new intent in handleOnNewIntent")
        handleLoginTabIntent(intent)
    }

    @PluginMethod
    fun openLoginTab(call: PluginCall) {
        val url = call.getString("url")?.trim()
        if (url.isNullOrEmpty()) {
            call.reject("url parameter of call is missing")
            return
        }
        debugApi.logIntune("openLoginTab with url: $url")
        // reset the pending intent state
        pendingIntent = null
        // Cleared so that a redirect for this new tab is accepted by setPendingIntent and
        // handleOnStart.
        isIntentHandled = false
        loginTabId = call.callbackId
        loginTabUrl = url
        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))

        // Resolves as soon as the tab is launched; the outcome arrives later as a closed event
        // carrying the same tabId.
        call.resolve(JSObject().put("tabId", call.callbackId))
    }

    fun setPendingIntent(intent: Intent?) {
        // Only intents with a data URI are kept, and none once a redirect was already handled for
        // the current login tab.
        if (!isIntentHandled && intent?.data != null) {
            pendingIntent = intent
            sendIntuneLogForIntent(intent, "setting pending intent in Tabs from MainActivity")
        }
    }

    /**
     * Open a new tab.
     *
     */
    @PluginMethod
    fun open(call: PluginCall) {
        val modalView = ModalView(this, "pickFileResult")
        // Registered before the main-thread open runs so that later calls with this tabId can find
        // the modal.
        modalViews[call.callbackId] = modalView
        bridge.executeOnMainThread {
            modalView.open(call, getTabUserAgent(call))
        }
    }

    /**
     * Open a new URL in the WebView
     *
     */
    @PluginMethod
    fun openUrl(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("`url` not provided")
            return
        }

        // getTabModal has already rejected the call when this returns null.
        val modalView = getTabModal(call) ?: return
        bridge.executeOnMainThread {
            modalView.webView.loadUrl(url)
            call.resolve()
        }
    }

    /**
     * Close the tab
     *
     */
    @PluginMethod
    fun close(call: PluginCall) {
        val modalView = getTabModal(call) ?: return
        modalView.closeModalOnUiThread()
        call.resolve()
    }

    /**
     * Set the title of the current tab
     *
     */
    @PluginMethod
    fun setTitle(call: PluginCall) {
        val modalView = getTabModal(call) ?: return
        val title = call.getString("title")
        if (title == null) {
            call.reject("`title` not provided")
            return
        }

        modalView.setTitle(title)
        call.resolve()
    }

    /**
     * Set the tab bar right button.
     * Either title or icon must be provided.
     *
     */
    @PluginMethod
    fun setRightButton(call: PluginCall) {
        val modalView = getTabModal(call) ?: return
        val title = call.getString("title")
        val icon = call.getString("icon")
        // Only both being null is rejected; an empty string counts as provided, and the missing
        // value is put as null.
        if (title == null && icon == null) {
            call.reject("`title` or `icon` should be provided")
            return
        }

        val options = JSObject().apply {
            put("title", title)
            put("icon", icon)
        }

        bridge.executeOnMainThread {
            modalView.updateRightButton(options)
            call.resolve()
        }
    }

    @ActivityCallback
    fun pickFileResult(call: PluginCall, result: ActivityResult) {
        Logger.debug("Got file upload intent result.")
        // The result goes to ModalView.instance, not to a modal looked up by tabId; if that modal
        // is gone the result is dropped.
        val modalView = ModalView.instance
        if (modalView == null) {
            Logger.debug("onActivityResult: ModalView.instance is null (already closed)")
            return
        }
        // A cancelled or empty pick is passed on as null rather than skipped.
        if (result.data != null && result.resultCode == Activity.RESULT_OK) {
            modalView.onFileChosen(result.data?.data)
        } else {
            modalView.onFileChosen(null)
        }
    }

    // Helper Functions
    private fun getTabModal(call: PluginCall): ModalView? {
        val tabId = call.getString("tabId")

        if (tabId == null) {
            call.reject("`tabId` not provided")
            return null
        }

        val modal = modalViews[tabId]
        if (modal == null) {
            call.reject("No tab found with tabId: $tabId")
            return null
        }

        return modal
    }

    /**
     * Falls back to the main bridge WebView's user agent when the call gives no customUserAgent.
     */
    fun getTabUserAgent(call: PluginCall): String = call.getString("customUserAgent")
        ?: bridge.webView.settings.userAgentString

    fun notifyLoginTabClosed(userCancelled: Boolean, url: String?) {
        debugApi.logIntune("notifyLoginTabClosed: userCancelled=$userCancelled, url=$url")
        notifyListeners(TabEvent.CLOSED.value, JSObject().apply {
            // The elvis return exits notifyLoginTabClosed itself because apply is inline, so with
            // no login tab no event is sent and the fields are not cleared.
            put("tabId", loginTabId ?: return)
            put("result", JSObject().apply {
                put("url", url)
                put("userCancelled", userCancelled)
            })
        })
        loginTabId = null
        loginTabUrl = null
    }

    private fun handleLoginTabIntent(intent: Intent?): Unit? {
        // Returns null and leaves state unchanged for an intent without data; otherwise the
        // redirect URI string is reported as a non-cancelled close.
        return intent?.data?.let {
            isIntentHandled = true
            notifyLoginTabClosed(false, it.toString())
        }
    }

    @PermissionCallback
    fun locationPermissionsCallback(call: PluginCall) {
    }

    @PermissionCallback
    fun cameraPermissionsCallback(call: PluginCall) {
        // Chains the location request after the camera prompt only when requestPermissionsIfNeeded
        // marked the URL as needing it.
        if (!needsLocationPermission) return
        requestLocationPermission(call)
    }

    fun requestLocationPermission(call: PluginCall)
        = requestPermissions(arrayOf(PERMISSION_FINE_LOCATION, PERMISSION_COARSE_LOCATION), call, LOCATION_CALLBACK_FUNCTION_NAME)

    fun requestCameraPermission(call: PluginCall)
            = requestPermissions(arrayOf(PERMISSION_CAMERA), call, CAMERA_CALLBACK_FUNCTION_NAME)

    fun requestPermissions(aliases: Array<String>, call: PluginCall, callbackName: String) {
        requestPermissionForAliases(aliases, call, callbackName)
    }

    fun requestPermissionsIfNeeded(url: String, call: PluginCall) {
        // Example: for a URL starting with the allow-listed prefix in any letter case,
        // needsLocationPermission becomes true and the camera is requested first, then
        // cameraPermissionsCallback requests location. A URL matching neither list requests
        // nothing and resets the flag to false.
        needsLocationPermission = URL_PREFIX_ALLOW_LIST_LOCATION_PERM.firstOrNull { url.startsWith(it, ignoreCase = true) } != null
        if (URL_PREFIX_ALLOW_LIST_CAMERA_PERM.firstOrNull { url.startsWith(it, ignoreCase = true) } != null) {
            requestCameraPermission(call)
        } else if (needsLocationPermission) {
            requestLocationPermission(call)
        }
    }

    private fun sendIntuneLogForIntent(intent: Intent?, message: String) {
        // Null when there is no intent or no extras, and the log then shows null.
        val extrasString = intent?.extras?.keySet()?.joinToString(", ") { key ->
            "$key=${intent.extras?.get(key)}"
        }
        debugApi.logIntune(
            "$message: " +
                    "action: ${intent?.action}, " +
                    "dataString: ${intent?.dataString}, " +
                    "extras: $extrasString"
        )
    }
}
