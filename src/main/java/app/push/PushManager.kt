package app.push

import android.content.Intent

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.SaveCallback

import app.lifecycle.AppLifecycleTracker

import app.permission.PermissionRequester

/**
 * This class provides the functionality to subscribe to and unsubscribe from Parse push channels, to list the
 * subscribed channels, to gain permission to receive notifications, to extract data about the device installation
 * and to forward the data of received notifications.
 */
class PushManager(private val parseNotificationDataForwarder: NotificationDataForwarder) {

    private var isStarted = false
    private var isResumed = false
    /**
     * Holds only the latest intent received before the app is both started and resumed. A newer
     * one replaces it.
     */
    private var pendingIntent: Intent? = null

    /**
     * Metadata about this device, including the installation id.
     */
    val installationData: JSObject
        get() {
            return JSObject().put("id", ParseInstallation.getCurrentInstallation().installationId)
        }

    /**
     * Retrieve a list of the current subscribed push notification channels.
     *
     * @return ChannelListResult.ChannelListSuccess with the list of Parse.Push channels to which this
     * Parse.Installation object is subscribed; or ChannelListResult.ChannelListError with a string error message.
     */
    val subscribedChannels: ChannelListResult
        get() {
            val installation = ParseInstallation.getCurrentInstallation()
            // A missing channels list is reported as an error. An empty list is a success with an
            // empty array.
            val parseChannels: List<String> = installation.getList("channels")
                ?: return ChannelListResult.ChannelListError("Listing Parse channels failed. SubscribedChannels list is null.")

            val channels = JSArray()
            parseChannels.forEach {
                channels.put(it)
            }

            return ChannelListResult.ChannelListSuccess(channels)
        }

    /**
     * Forwards the notification data carried by the intent. Until the app is both started and resumed the intent is
     * stored as pending instead, and forwarded later.
     *
     * @param intent The intent that may carry notification data.
     */
    fun forwardNotification(intent: Intent?) {
        // Both flags must be set. A null intent arriving here also replaces any pending one.
        if (!isResumed || !isStarted) {
            pendingIntent = intent
            return
        }

        // An intent without "com.parse.Data" is ignored and leaves any pending intent in place.
        if (intent != null && intent.extras != null) {
            if (intent.extras!!.containsKey("com.parse.Data")) {
                // A null payload is forwarded as an empty string.
                val notification = intent.extras!!.getString("com.parse.Data") ?: ""
                parseNotificationDataForwarder.forward(notification)
                pendingIntent = null
            }
        }
    }

    fun onStart() {
        isStarted = true
        // If the app is not yet resumed, this stores the same intent again, and onResume forwards
        // it.
        forwardNotification(pendingIntent)
    }

    /**
     * Called when the application is paused.
     */
    fun onPause() {
        Logger.debug("com.parse.push onPause")
        AppLifecycleTracker.onAppPaused()
        isResumed = false
    }

    /**
     * Called when the application is resumed.
     */
    fun onResume() {
        // If there is a pending intent and the app has started, it is forwarded now
        Logger.debug("com.parse.push onResume")
        AppLifecycleTracker.onAppResumed()
        // Set before forwarding, otherwise forwardNotification would store the intent as pending
        // again.
        isResumed = true

        if (pendingIntent != null && isStarted) {
            forwardNotification(pendingIntent)
        }
    }

    fun ensurePermission(permissionRequester: PermissionRequester) {
        // Requests only when permission is not yet granted. The outcome of the request is not
        // awaited here.
        if (permissionRequester.hasPermission()) return
        permissionRequester.requestPermission()
    }

    /**
     * Register for a particular push channel in the background.
     *
     * @param channel A string indicating the name of the channel.
     * @param onResponse After registering to the push channel either success or failure is passed to it.
     */
    fun subscribe(channel: String, onResponse: (PushResult) -> Unit) {
        // onResponse is called from the Parse save callback once the background request completes.
        ParsePush.subscribeInBackground(channel, SaveCallback { parseException: ParseException? ->
            onSubscribeResult(channel, onResponse, parseException)
        })
    }

    /**
     * Used to return a result from [subscribe].
     * See [subscribe] for more details.
     *
     * @param channel A string indicating the name of the channel.
     * @param callBack Receives the result of the subscription.
     * @param parseException Warning! this will be null if successfully subscribed
     */
    private fun onSubscribeResult(channel: String, callBack: (PushResult) -> Unit, parseException: ParseException?) {
        // A null exception means success. localizedMessage may be null, which is why Failure holds
        // a String?.
        if (parseException != null) {
            Logger.error("com.parse.push failed to subscribe to: $channel: ${parseException.message}")
            callBack(PushResult.Failure(parseException.localizedMessage))
        } else {
            Logger.debug("com.parse.push successfully subscribed to: $channel")
            callBack(PushResult.Success)
        }
    }

    /**
     * Remove a push channel registration in the background.
     *
     * @param channel A string indicating the name of the channel.
     * @param onResponse After unregistering from the push channel either success or failure is passed to it.
     */
    fun unsubscribe(channel: String, onResponse: (PushResult) -> Unit) {
        ParsePush.unsubscribeInBackground(channel, SaveCallback { parseException: ParseException? ->
            onUnsubscribeResult(channel, onResponse, parseException)
        })
    }

    /**
     * Used to return a result from [unsubscribe].
     * See [unsubscribe] for more details.
     *
     * @param channel A string indicating the name of the channel.
     * @param callBack Receives the result of the unsubscription.
     * @param parseException WARNING: this will be null if successfully unsubscribed
     */
    private fun onUnsubscribeResult(channel: String, callBack: (PushResult) -> Unit, parseException: ParseException?) {
        // Same rule as onSubscribeResult: a null exception means success.
        if (parseException != null) {
            Logger.error("com.parse.push failed to unsubscribe to: $channel: ${parseException.message}")
            callBack(PushResult.Failure(parseException.localizedMessage))
        } else {
            Logger.debug("com.parse.push successfully unsubscribed to: $channel")
            callBack(PushResult.Success)
        }
    }
}
