/*
 * Exposes podcast playback to a Capacitor web app. Plugin methods turn JS calls into actions
 * dispatched to a lazily built PodcastViewModel, and two coroutines watch its playback and source
 * flows to send events back to JS. The view model, its observers and the PlayerContainerView are
 * created together the first time viewModel is read. The podcast service is started in load and
 * stopped in handleOnDestroy. getState builds the snapshot used both for call results and for
 * event payloads.
 */
package com.fendator.capacitor.plugin.podcast

import androidx.lifecycle.LifecycleOwner
import af.LifecycleScopes
import af.PresenterLocator
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import re.AnalyticsEventForwarder
import re.DefaultAnalyticsEventForwarder
import se.AndroidPodcastService
import se.PodcastService
import te.PlayerContainerView
import ue.PodcastViewModel
import ue.PauseAction
import ue.ResetAction
import ue.SeekAction
import ue.SeekByAction
import ue.LoadAction
import ue.StopAction

@CapacitorPlugin(name = "FendatorPodcast", permissions = [])
@Suppress("unused")
class FendatorPodcast : FendatorPlugin() {
    /**
     * Assigned only inside onViewModelInitialized, which holds the view after start has been
     * called on it.
     */
    private var playerContainerView: PlayerContainerView? = null

    private companion object {
        const val EVENT_PROGRESS_UPDATED = "podcastPlaybackUpdated"
        const val EVENT_PLAY = "podcastPlaybackStarted"
        const val EVENT_PAUSE = "podcastPlaybackPaused"

        const val STATE_PLAYING = "playing"
        const val STATE_LOADING = "loading"
        const val STATE_PAUSED = "paused"
        const val STATE_STOPPED = "stopped"
    }

    /**
     * Lazy, so context is read only when load first calls start.
     */
    private val podcastServiceInteractor: PodcastService by lazy {
        AndroidPodcastService(context)
    }

    private val analyticsEventForwarder: AnalyticsEventForwarder by lazy {
        DefaultAnalyticsEventForwarder(PresenterLocator.from(bridge).presenter)
    }

    /**
     * Reading this for the first time runs onViewModelInitialized, so observers and the player
     * view exist only after a call such as getStatus or play; load alone does not create them.
     */
    private val viewModel: PodcastViewModel by lazy {
        PodcastViewModel(podcastServiceInteractor, analyticsEventForwarder).also {
            onViewModelInitialized(it)
        }
    }

    /**
     * Checks if two playback states are equal for our purposes
     * (playing flag, position and loading flag).
     */
    private fun sameState(
        state1: PodcastViewModel.PlaybackState,
        state2: PodcastViewModel.PlaybackState,
    ): Boolean =
        state1.isPlaying == state2.isPlaying && state1.position == state2.position && state1.isLoading == state2.isLoading

    @PluginMethod
    fun getStatus(call: PluginCall) {
        call.resolve(getState())
    }

    /**
     * A non-null status overrides the computed state. Otherwise a blank source gives stopped, and
     * playing wins over loading, which wins over paused; for example, a set source with
     * isPlaying=false and isLoading=true gives "loading".
     */
    private fun getState(status: String? = null): JSObject {
        val sourceState = viewModel.sourceState.value
        val playbackState = viewModel.playbackState.value

        return JSObject().apply {
            put("source", sourceState.source)
            put("duration", playbackState.duration)
            put("position", playbackState.position)
            put("interval", 100L)
            put(
                "state",
                status ?: if (sourceState.source.isBlank()) {
                    STATE_STOPPED
                } else {
                    when {
                        playbackState.isPlaying -> STATE_PLAYING
                        playbackState.isLoading -> STATE_LOADING
                        else -> STATE_PAUSED
                    }
                },
            )
        }
    }

    /**
     * Initializes the ViewModel by setting up observers for its state changes.
     *
     * This method establishes coroutines to listen for and react to:
     * - Playback state changes, forwarded as progress events
     * - Source state changes, reporting a stopped state when the source becomes inactive
     *
     * @param lifecycleOwner The LifecycleOwner to scope the observers to.
     */
    private fun onViewModelInitialized(
        viewModel: PodcastViewModel,
        lifecycleOwner: LifecycleOwner? = null,
    ) {
        // Forward playback state changes to the listeners
        LifecycleScopes.launch(this, lifecycleOwner) {
            // Null until the first emission, so the initial state never counts as a play or pause
            // transition.
            var lastIsPlaying: Boolean? = null
            // States differing only in fields outside sameState, such as duration, are dropped
            // here.
            viewModel.playbackState.distinctUntilChanged { old, new ->
                sameState(old, new)
            }.collect { state ->
                val isPlaybackChanged = lastIsPlaying != null && lastIsPlaying != state.isPlaying
                lastIsPlaying = state.isPlaying

                // When isPlaying flips, updateProgress(true) sends a started or paused event, and
                // a pause also gets a progress event. While playing with no flip, each position
                // change sends a progress event. For example, true to false sends paused (unless
                // position is 0) and then a progress update. Paused states with no flip send
                // nothing.
                when {
                    isPlaybackChanged -> {
                        updateProgress(true)
                        if (!state.isPlaying) updateProgress(false)
                    }
                    state.isPlaying -> {
                        updateProgress(false)
                    }
                }
            }
        }

        // Sends a stopped progress event each time isActive turns false, including when the first
        // value seen is already false.
        LifecycleScopes.launch(this, lifecycleOwner) {
            viewModel.sourceState
                .map { it.isActive }
                .distinctUntilChanged()
                .filter { !it }
                .collect {
                    notifyListeners(
                        EVENT_PROGRESS_UPDATED,
                        getState(STATE_STOPPED),
                    )
                }
        }

        // Attach the player UI to the web view
        playerContainerView = PlayerContainerView(
            viewModel = viewModel,
            webView = bridge.webView,
            context = context,
        ).also { it.start() }
    }

    /**
     * Sends nothing while the source is blank. With isOverwriteState, a non-playing state at
     * position 0 also returns early, so no paused event is sent for it. The state string is always
     * computed from the flags here, never stopped.
     */
    fun updateProgress(isOverwriteState: Boolean) {
        val playbackState = viewModel.playbackState.value
        val lastState = when {
            playbackState.isPlaying -> STATE_PLAYING
            playbackState.isLoading -> STATE_LOADING
            else -> STATE_PAUSED
        }

        if (viewModel.sourceState.value.source.isBlank()) return

        // Determine which event to notify based on state
        val eventType = if (isOverwriteState) {
            when {
                playbackState.isPlaying -> EVENT_PLAY
                playbackState.position == 0L -> return
                else -> EVENT_PAUSE
            }
        } else {
            EVENT_PROGRESS_UPDATED
        }

        val data = getState(lastState)
        notifyListeners(eventType, data)
    }

    @PluginMethod
    fun play(call: PluginCall) {
        val url = call.getString("url") ?: run {
            call.reject("podcast url is empty")
            return
        }

        // Missing optional fields become empty strings, and the analytics fields get their fixed
        // defaults.
        val podcast = Podcast(
            audioUrl = url,
            imageUrl = call.getString("image") ?: "",
            title = call.getString("title") ?: "",
            subtitle = call.getString("subtitle") ?: "",
            analyticsContentType = call.getString("analyticsContentType") ?: "audio",
            analyticsScope = call.getString("analyticsScope") ?: "PodcastPlugin",
        )

        // The call is resolved or rejected from the LoadAction callback, not here; displayUI
        // defaults to true.
        viewModel.dispatch(
            LoadAction(
                podcast = podcast,
                displayUI = call.getBoolean("displayUI") ?: true,
            ) { result ->
                result.fold(
                    onSuccess = {
                        call.resolve()
                    },
                    onFailure = { error ->
                        call.reject(error.message ?: "Playback failed")
                    },
                )
            },
        )
        // Reports the current state right away, but updateProgress sends nothing while the source
        // is still blank.
        updateProgress(false)
    }

    @PluginMethod
    fun setPosition(call: PluginCall) {
        // A missing position yields null, so the call is rejected.
        val position = call.getInt("position")
        if (position != null) {
            viewModel.dispatch(SeekAction(position))
            call.resolve()
        } else {
            call.reject("Position is required")
        }
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        viewModel.dispatch(PauseAction)
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Both actions are dispatched in this order, and the call resolves without waiting on
        // their outcome.
        viewModel.dispatch(ResetAction)
        viewModel.dispatch(StopAction)
        call.resolve()
    }

    @PluginMethod
    fun updatePosition(call: PluginCall) {
        // A missing delta yields null and the call is rejected.
        val delta = call.getInt("delta")
        if (delta != null) {
            viewModel.dispatch(SeekByAction(delta))
            call.resolve()
        } else {
            call.reject("Delta is required")
        }
    }

    override fun load() {
        super.load()
        podcastServiceInteractor.start()
    }

    override fun handleOnDestroy() {
        // The service is stopped before the superclass teardown, mirroring load, which starts it
        // after super.load.
        podcastServiceInteractor.onStop()
        super.handleOnDestroy()
    }
}
