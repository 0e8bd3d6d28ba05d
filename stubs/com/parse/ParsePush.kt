// Stand-in for the Parse Android SDK (push backend), which no registry here serves.
package com.parse

import android.os.Handler
import android.os.Looper

/**
 * Channel subscriptions of this installation. With no server, the change is saved on the device from the
 * calling thread; the callback runs on the main thread, with null on success.
 */
object ParsePush {

    /** Channel names start with a letter and hold only letters, digits, '_' and '-'. */
    private val CHANNEL_NAME = Regex("[A-Za-z][A-Za-z0-9_-]*")

    @JvmStatic
    fun subscribeInBackground(channel: String, callback: SaveCallback?) =
        update(channel, callback) { if (channel in it) it else it + channel }

    @JvmStatic
    fun unsubscribeInBackground(channel: String, callback: SaveCallback?) =
        update(channel, callback) { it - channel }

    @Synchronized
    private fun update(channel: String, callback: SaveCallback?, change: (List<String>) -> List<String>) {
        val error = try {
            if (!CHANNEL_NAME.matches(channel)) throw ParseException("Invalid channel name: '$channel'")
            val installation = ParseInstallation.getCurrentInstallation()
            installation.saveList("channels", change(installation.getList("channels").orEmpty()))
            null
        } catch (e: ParseException) {
            e
        }
        Handler(Looper.getMainLooper()).post { callback?.done(error) }
    }
}
