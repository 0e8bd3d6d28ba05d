/*
 * Receives Firebase push messages through the Parse messaging service. If InitializationState does
 * not yet report startup as finished, each message is held in a callback and handed to the Parse
 * handler once it has finished. New tokens are logged and passed on unchanged.
 */
package com.fendator.capacitor.plugin.parse

import com.getcapacitor.Logger
import com.google.firebase.messaging.RemoteMessage
import com.parse.fcm.ParseFirebaseMessagingService
import startup.InitializationState

@Suppress("unused")
public class FendatorMessagingService : ParseFirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (InitializationState.isInitialized()) {
            super.onMessageReceived(remoteMessage)
        } else {
            Logger.info("com.parse.push onMessageReceived -- Wait for initialization.")
            // Deliver the message once initialization has finished
            InitializationState.doOnInitialized {
                super.onMessageReceived(remoteMessage)
                true
            }
        }
    }

    /**
     * Logs the new token, then passes it to the base class.
     */
    override fun onNewToken(token: String) {
        Logger.info("com.parse.push New token received: $token")

        super.onNewToken(token)
    }

}
