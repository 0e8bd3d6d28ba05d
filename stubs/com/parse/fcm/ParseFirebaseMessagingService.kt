// Stand-in for the Parse Android SDK's Firebase push module, which no registry here serves.
package com.parse.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseInstallation
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shows each pushed message as a notification. The message's "data" entry is a JSON object string
 * ("title", "alert"); tapping the notification opens the launcher activity with that string in the
 * extra "com.parse.Data".
 */
open class ParseFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data["data"] ?: return
        val json = runCatching { JSONObject(data) }.getOrDefault(JSONObject())
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val id = nextId.incrementAndGet()
        val open = packageManager.getLaunchIntentForPackage(packageName)?.putExtra(KEY_DATA, data) ?: return
        val tap = PendingIntent.getActivity(
            this, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info)
            .setContentTitle(json.optString("title", applicationInfo.loadLabel(packageManager).toString()))
            .setContentText(json.optString("alert"))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }

    /** Stores the device's push token on the installation. */
    override fun onNewToken(token: String) {
        ParseInstallation.getCurrentInstallation().saveString("deviceToken", token)
    }

    private companion object {
        const val CHANNEL_ID = "parse_push"
        const val KEY_DATA = "com.parse.Data"
        val nextId = AtomicInteger(System.currentTimeMillis().toInt())
    }
}
