/*
 * Wraps a media3 ExoPlayer behind PodcastService: start creates it, onStop releases it, and player
 * calls do nothing while it is null. The player listener does most of the work. Each event
 * refreshes playbackState and restarts a 100 ms ticker while playing. The listener also completes
 * the single pending load callback once the player is ready or ended, or with the error. load
 * starts the foreground service, and stop, onStop and a player error stop it.
 */
package se

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.fendator.capacitor.plugin.podcast.Podcast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ue.PodcastViewModel.PlaybackState

/**
 * Plays podcasts with a media3 [ExoPlayer] and runs [PodcastPlaybackService] while one is loaded,
 * so playback goes on when the app is in the background.
 */
class AndroidPodcastService(private val context: Context) : PodcastService {
    private val state = MutableStateFlow(PlaybackState())
    override val playbackState: StateFlow<PlaybackState> = state

    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var pendingResult: ((Result<Unit>) -> Unit)? = null

    /**
     * Reposts itself only while the player is playing, so it ends on its own after a pause.
     */
    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            if (player?.isPlaying == true) handler.postDelayed(this, INTERVAL_MS)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            context.stopService(serviceIntent())
            complete(Result.failure(error))
        }

        override fun onEvents(player: Player, events: Player.Events) {
            refresh()
            // Cleared first so that at most one ticker is queued, however many events arrive.
            handler.removeCallbacks(ticker)
            if (player.isPlaying) handler.postDelayed(ticker, INTERVAL_MS)
            val phase = player.playbackState
            // complete clears the callback, so later READY or ENDED events call nothing.
            if (phase == Player.STATE_READY || phase == Player.STATE_ENDED) complete(Result.success(Unit))
        }
    }

    override fun start() {
        player = ExoPlayer.Builder(context).build().apply { addListener(listener) }
    }

    override fun onStop() {
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
        context.stopService(serviceIntent())
    }

    override fun load(podcast: Podcast, onResult: (Result<Unit>) -> Unit) {
        // Any load still waiting is failed first, so each callback is answered at most once.
        complete(Result.failure(IllegalStateException("Replaced by another podcast")))
        pendingResult = onResult
        player?.run {
            setMediaItem(podcast.toMediaItem())
            prepare()
            play()
        }
        val intent = serviceIntent().putExtra(PodcastPlaybackService.EXTRA_TITLE, podcast.title)
        ContextCompat.startForegroundService(context, intent)
    }

    override fun play() {
        player?.run {
            // Without this, play on a finished podcast would stay at its end; instead it restarts
            // from the beginning.
            if (playbackState == Player.STATE_ENDED) seekToDefaultPosition()
            play()
        }
    }

    override fun pause() {
        player?.pause()
    }

    override fun stop() {
        player?.run {
            stop()
            clearMediaItems()
        }
        context.stopService(serviceIntent())
    }

    override fun seekTo(position: Long) {
        // Negative positions clamp to 0: seekBy(-15000) at 10000 ms seeks to 0.
        player?.seekTo(position.coerceAtLeast(0))
    }

    override fun seekBy(delta: Long) {
        player?.let { seekTo(it.currentPosition + delta) }
    }

    private fun refresh() {
        val player = player ?: return
        // An unknown duration, which media3 reports as a negative constant, is published as 0.
        state.value = PlaybackState(
            isPlaying = player.isPlaying,
            isLoading = player.playbackState == Player.STATE_BUFFERING,
            position = player.currentPosition,
            duration = player.duration.coerceAtLeast(0),
        )
    }

    private fun serviceIntent() = Intent(context, PodcastPlaybackService::class.java)

    private fun complete(result: Result<Unit>) {
        // The callback is cleared before it runs, so a callback that calls load again is not
        // failed by that load.
        val onResult = pendingResult ?: return
        pendingResult = null
        onResult(result)
    }

    private companion object {
        const val INTERVAL_MS = 100L
    }
}
