package com.fendator.capacitor.plugin.deepLink

import android.content.Intent
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.FendatorPlugin
import core.LogLevel
import kotlin.math.abs
import kotlin.random.Random

@CapacitorPlugin(name = "FendatorDeepLink", permissions = [])
class FendatorDeepLink : FendatorPlugin() {

    /**
     * Holds at most one intent; a newer one that cannot be delivered yet replaces the older cached
     * one.
     */
    private var pendingIntent: Intent? = null
    private var readyForMessages = false
    private var pluginIsActive = false

    companion object {
        private const val EVENT_URL_OPEN = "appUrlOpen"
        private const val KEY_URL = "url"

        private const val KEY_DEEPLINK_ENABLED = "enable"
        private const val KEY_DEEPLINK_SESSION_ID = "LoggingSessionID"
        /**
         * Kept in the companion, so this flag and the session id are shared by all instances for
         * the process lifetime.
         */
        private var isDeepLinkLoggingEnabled = false
        private val sessionIdentifierForLogging =
            abs(Random.nextInt()) // We abs() it to avoid possible negative session identifier.
    }

    /** signal from the web app that deep links can now be relayed, then process the pending intent that was cached
     * before and resolve the call
     */
    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        readyForMessages = true
        sendDeepLinkingDebugLog("notifyReadyForMessages: marked ready for messages")
        // The flag is set first so this replay is delivered rather than cached again. While
        // paused, the cached intent stays for the next resume.
        handleOnNewIntent(pendingIntent)
        call.resolve()
    }


    override fun handleOnResume() {
        super.handleOnResume()
        // Set before the replay below, otherwise handleOnNewIntent would cache the intent again.
        pluginIsActive = true

        pendingIntent?.let {
            if (readyForMessages) {
                sendDeepLinkingDebugLog("handleOnResume: handling pending intent")
                handleOnNewIntent(it)
            } else {
                sendDeepLinkingDebugLog(
                    "handleOnResume: pendingIntent is null: ${pendingIntent == null}, readyForMessages: $readyForMessages"
                )
            }
        } ?: run {
            sendDeepLinkingDebugLog(
                "handleOnResume: pendingIntent is null: ${pendingIntent == null}, readyForMessages: $readyForMessages"
            )
        }
    }

    // marks the plugin inactive until the next resume
    override fun handleOnPause() {
        super.handleOnPause()
        pluginIsActive = false
    }

    override fun handleOnNewIntent(pendingIntent: Intent?) {
        super.handleOnNewIntent(pendingIntent)

        // Delivery needs both a resumed plugin and a ready web app.
        if (pluginIsActive && readyForMessages) {
            // The cached intent is handled now and must not be replayed on the next resume.
            this.pendingIntent = null
            val action = pendingIntent?.action
            val uri = pendingIntent?.data

            sendDeepLinkingDebugLog("handleOnNewIntent: action=$action, url=$uri")
            // Only VIEW intents carrying a URI reach the web app; others are dropped, with the
            // cache already cleared.
            if (action == Intent.ACTION_VIEW && uri != null) {
                val eventData = JSObject().put(KEY_URL, uri.toString())
                notifyListeners(EVENT_URL_OPEN, eventData)
                sendDeepLinkingDebugLog("handleOnNewIntent: forwarded url to frontend: $uri")
            } else {
                sendDeepLinkingDebugLog("handleOnNewIntent: ignoring intent, action is not VIEW or url is null")
            }
        } else {
            // Cache it until the plugin is active and ready for messages.
            this.pendingIntent = pendingIntent
            sendDeepLinkingDebugLog("handleOnNewIntent: caching pending intent")
        }
    }

    fun sendDeepLinkingDebugLog(message: String, level: LogLevel = LogLevel.LOG) {
        // Nothing is logged until the frontend enables it through setDeepLinkLoggingStatus.
        if (isDeepLinkLoggingEnabled) {
            // Prepend the unique id that helps identify the sessions for deep linking.
            val prependedMessage = "DEEPLINK_${sessionIdentifierForLogging}: $message"
            Logger.debug(prependedMessage)
            val logComponent = (context.applicationContext as App).component
            logComponent.log(prependedMessage, level)
        }
    }

    /**
     * Enables deep link debug logging as instructed by the frontend code.
     */
    @PluginMethod
    fun setDeepLinkLoggingStatus(call: PluginCall) {
        // A missing enable key turns logging off.
        isDeepLinkLoggingEnabled = call.getBoolean(KEY_DEEPLINK_ENABLED) ?: false
        call.resolve()
    }

    /**
     * Gets the session unique identifier for deep linking.
     */
    @PluginMethod
    fun getLoggingSessionID(call: PluginCall) {
        // Resolves e.g. {"LoggingSessionID": 12345}; the id stays the same for the whole process.
        val sessionIDList = JSObject().put(KEY_DEEPLINK_SESSION_ID, sessionIdentifierForLogging)
        call.resolve(sessionIDList)
    }
}
