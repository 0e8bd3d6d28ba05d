package se

import com.fendator.capacitor.plugin.podcast.Podcast
import kotlinx.coroutines.flow.StateFlow
import ue.PodcastViewModel

/**
 * Plays one podcast at a time. Positions and durations are milliseconds; every call is made on the
 * main thread.
 */
interface PodcastService {
    /** The player's state, refreshed on each player change and every 100 ms while it plays. */
    val playbackState: StateFlow<PodcastViewModel.PlaybackState>

    fun start()

    fun onStop()

    /** Loads [podcast] and plays it; [onResult] gets success once it is ready, or the load error. */
    fun load(podcast: Podcast, onResult: (Result<Unit>) -> Unit)

    fun play()

    fun pause()

    /** Stops playback and drops the loaded podcast. */
    fun stop()

    fun seekTo(position: Long)

    fun seekBy(delta: Long)
}
