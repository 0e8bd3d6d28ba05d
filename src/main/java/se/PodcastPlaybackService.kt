/*
 * Keeps podcast playback in the foreground while something is loaded, with a low-importance
 * ongoing notification titled from the starting intent's EXTRA_TITLE.
 */
package se

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

/** The foreground service that keeps a loaded podcast playing, showing its title in a notification. */
class PodcastPlaybackService : Service() {
    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on each start; creating a channel that already exists changes nothing.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Podcast").build(),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(intent?.getStringExtra(EXTRA_TITLE))
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground soon or the
        // system reports an error; reusing one id makes each load replace the notification.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        // The system does not restart it after killing it.
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_TITLE = "title"
        private const val CHANNEL_ID = "podcast"
        private const val NOTIFICATION_ID = 4101
    }
}
