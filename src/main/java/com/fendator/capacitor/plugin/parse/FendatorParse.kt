/*
 * Exposes push notification features to the web layer as the Capacitor plugin FendatorParse, and
 * hands nearly all of the work to a PushManager that is built with this plugin as its
 * PushForwarder. Lifecycle hooks pass pause and resume on to that manager. handleOnStart picks the
 * permission requester that registerForNotifications later uses, so that method throws if it runs
 * before start, because the field is lateinit. Channel calls settle the JavaScript call from the
 * manager's result types. Payloads come back through forward and reach JavaScript as messagePushed
 * events.
 */
package com.fendator.capacitor.plugin.parse

import android.content.Intent
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import device.DeviceCapabilities
import permission.ActivityNotificationPermissionRequester
import permission.DefaultNotificationPermissionRequester
import permission.NotificationPermissionRequester
import app.push.ChannelListResult
import push.PushForwarder
import app.push.PushManager
import app.push.PushResult
import redirection.RedirectionHandlingPreferenceStore

@CapacitorPlugin(name = "FendatorParse", permissions = [])
public class FendatorParse : Plugin(), PushForwarder {

    public companion object {
        /**
         * Names of events sent to JavaScript listeners; value is the string that listeners
         * subscribe to.
         */
        public enum class EventType(public val value: String) {
            MESSAGE_PUSHED("messagePushed"),
        }
    }

    /**
     * Created during construction with this plugin as the forwarder, so the manager can call
     * forward with incoming payloads.
     */
    private val presenter = PushManager(this)
    private lateinit var notificationPermissionRequester: NotificationPermissionRequester
    /**
     * Lazy, so the store is built from context on first use rather than when the plugin object is
     * constructed.
     */
    private val redirectionHandlingPreferences by lazy { RedirectionHandlingPreferenceStore.from(context) }

    override fun handleOnStart() {
        super.handleOnStart()
        // Uses an activity-backed requester only where DeviceCapabilities says the notification
        // permission must be requested; otherwise uses the default one.
        notificationPermissionRequester = if (DeviceCapabilities.requiresNotificationPermission()) {
            ActivityNotificationPermissionRequester(activity)
        } else {
            DefaultNotificationPermissionRequester()
        }
    }

    override fun handleOnPause() {
        super.handleOnPause()
        presenter.onPause()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        presenter.onResume()
    }

    /**
     * Not a plugin method; it is called from outside with an intent, which is passed to the
     * manager as is, even when null.
     */
    public fun handleNewIntent(intent: Intent?) {
        presenter.forwardNotification(intent)
    }

        @PluginMethod
        public fun subscribedChannels(call: PluginCall) {
            when (val result = presenter.subscribedChannels) {
                is ChannelListResult.ChannelListSuccess -> call.resolve(
                    JSObject().put("channels", result.channels),
                )

                is ChannelListResult.ChannelListError -> call.reject(result.errorMessage)
            }
        }

        @PluginMethod
        public fun subscribe(call: PluginCall) {
            // A missing channel rejects the call and returns before the manager is reached.
            val channel = call.getString("channel") ?: run {
                call.reject("`channel` not provided")
                return
            }
            // The call is settled inside the callback, so it stays pending until the manager
            // reports Success or Failure.
            presenter.subscribe(channel) { result ->
                when (result) {
                    is PushResult.Success -> call.resolve()
                    is PushResult.Failure -> call.reject(result.message)
                }
            }
        }

        @PluginMethod
        public fun unsubscribe(call: PluginCall) {
            val channel = call.getString("channel") ?: run {
                call.reject("`channel` not provided")
                return
            }
            presenter.unsubscribe(channel) { result ->
                when (result) {
                    is PushResult.Success -> call.resolve()
                    is PushResult.Failure -> call.reject(result.message)
                }
            }
        }

        @PluginMethod
        public fun installationInfo(call: PluginCall) {
            call.resolve(presenter.installationData)
        }

        @PluginMethod
        public fun setBadgeNumber(call: PluginCall) {
            // Resolves immediately without doing anything
            call.resolve()
        }

        @PluginMethod
        public fun getBadgeNumber(call: PluginCall) {
            // Resolves immediately without doing anything
            call.resolve()
        }

        @PluginMethod
        public fun registerForNotifications(call: PluginCall) {
            // Requests permission through the requester chosen in handleOnStart and resolves as
            // soon as ensurePermission returns, reporting no permission state.
            presenter.ensurePermission(notificationPermissionRequester)
            call.resolve()
        }

        @PluginMethod
        public fun notifyReadyForMessages(call: PluginCall) {
            // The manager's onStart is tied to this call from the web side, not to the plugin's
            // own handleOnStart.
            presenter.onStart()
            call.resolve()
        }

        @PluginMethod
        public fun getPushStatus(call: PluginCall) {
            // Resolves immediately without doing anything
            call.resolve()
        }

        @PluginMethod
        public fun revertToOldRedirectionHandling(call: PluginCall) {
            // getBoolean returns null for an absent key, and that null is passed to the store
            // unchanged.
            redirectionHandlingPreferences.setUseOldHandlingForPushNotifications(call.getBoolean("useOldHandlingForPushNotifications"))
                redirectionHandlingPreferences.setUseOldHandlingForLoginTab(call.getBoolean("useOldHandlingForLoginTab"))
                call.resolve()
        }

    override fun forward(parseDataPayload: String) {
        // The payload string is parsed as a JSON object; a payload that is not valid JSON makes
        // the JSObject constructor throw JSONException.
        notifyListeners(EventType.MESSAGE_PUSHED.value, JSObject(parseDataPayload))
    }

}
