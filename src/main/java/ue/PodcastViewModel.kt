/*
 * Turns PodcastActions into PodcastService calls and keeps SourceState, which holds the loaded
 * podcast and whether the bar shows it; playback state comes straight from the service. dispatch
 * queues each action on the main scope, so actions run one at a time in the order sent. Loading
 * the podcast that is already active only resumes it. Any other load replaces the source at once
 * and clears it again if that load fails.
 */
package ue

import com.fendator.capacitor.plugin.podcast.Podcast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import re.AnalyticsEventForwarder
import se.PodcastService

/**
 * Holds the podcast player's state and runs the actions on the main thread; playback start, pause
 * and stop are forwarded to analytics.
 */
class PodcastViewModel(
    private val service: PodcastService,
    private val analyticsEventForwarder: AnalyticsEventForwarder,
) {
    /** The loaded podcast: [source] is its url, blank when none is loaded. */
    data class SourceState(
        val source: String = "",
        val isActive: Boolean = false,
        val podcast: Podcast? = null,
        val displayUI: Boolean = false,
    )

    /** [position] and [duration] are milliseconds. */
    data class PlaybackState(
        val isPlaying: Boolean = false,
        val isLoading: Boolean = false,
        val position: Long = 0,
        val duration: Long = 0,
    )

    private val scope = MainScope()
    private val source = MutableStateFlow(SourceState())
    val sourceState: StateFlow<SourceState> = source.asStateFlow()
    val playbackState: StateFlow<PlaybackState> get() = service.playbackState

    fun dispatch(action: PodcastAction) {
        // Returns before the action runs, even when called on the main thread.
        scope.launch { handle(action) }
    }

    private fun handle(action: PodcastAction) {
        val current = source.value
        when (action) {
            is LoadAction -> load(action)
            PauseAction -> {
                // Analytics fire only when a podcast is loaded, but the player is paused either
                // way.
                current.podcast?.let { analyticsEventForwarder.trackSimpleEvent(it, EVENT_PAUSE) }
                service.pause()
            }
            ResetAction -> {
                service.pause()
                service.seekTo(0)
            }
            StopAction -> {
                // Tracked from the state read before it is cleared.
                current.podcast?.let { analyticsEventForwarder.trackSimpleEvent(it, EVENT_STOP) }
                source.value = SourceState()
                service.stop()
            }
            is SeekAction -> service.seekTo(action.position.toLong())
            is SeekByAction -> service.seekBy(action.delta.toLong())
        }
    }

    private fun load(action: LoadAction) {
        val podcast = action.podcast
        val current = source.value
        // Example: a LoadAction for the active podcast while it is paused tracks activity, plays
        // and succeeds at once. While it is playing, the action only updates displayUI.
        if (current.isActive && current.source == podcast.audioUrl) {
            source.value = current.copy(displayUI = action.displayUI)
            if (!playbackState.value.isPlaying) {
                analyticsEventForwarder.trackActivity(podcast)
                service.play()
            }
            action.callback(Result.success(Unit))
            return
        }
        source.value = SourceState(podcast.audioUrl, true, podcast, action.displayUI)
        service.load(podcast) { result ->
            if (result.isSuccess) {
                analyticsEventForwarder.trackActivity(podcast)
            } else if (source.value.podcast === podcast) {
                source.value = SourceState()
            }
            action.callback(result)
        }
    }

    private companion object {
        const val EVENT_PAUSE = "pause"
        const val EVENT_STOP = "stop"
    }
}
