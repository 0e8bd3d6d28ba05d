/*
 * Builds the mini player bar in code, adds it to the bottom of the activity's content frame and
 * keeps it in step with the view model. Taps become view model actions. A coroutine tied to the
 * activity's lifecycle collects the source and playback states together and sets visibility, texts
 * and the play/pause icon. Each call to start adds another bar.
 */
package te

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import ue.LoadAction
import ue.PauseAction
import ue.PodcastViewModel
import ue.ResetAction
import ue.StopAction

/**
 * A small player at the bottom of the screen, over the web view: title, subtitle, play/pause and
 * close. It shows while a podcast loaded with displayUI is active.
 */
class PlayerContainerView(
    private val viewModel: PodcastViewModel,
    private val webView: WebView,
    private val context: Context,
) {
    fun start() {
        // View.post runs attach on the UI thread once the web view is attached, when its root view
        // holds the content frame.
        webView.post { attach() }
    }

    private fun attach() {
        val title = label().apply { setTypeface(typeface, Typeface.BOLD) }
        val subtitle = label()
        val playPause = button(android.R.drawable.ic_media_play, "Play") {
            // Does nothing when no podcast is loaded.
            val podcast = viewModel.sourceState.value.podcast ?: return@button
            if (viewModel.playbackState.value.isPlaying) {
                viewModel.dispatch(PauseAction)
            } else {
                // For the podcast that is already active the view model only resumes it; the empty
                // callback ignores the outcome.
                viewModel.dispatch(LoadAction(podcast, displayUI = true) {})
            }
        }
        val close = button(android.R.drawable.ic_menu_close_clear_cancel, "Close") {
            // Both run in order: first pause and rewind, then analytics stop and clearing the
            // source, which hides the bar.
            viewModel.dispatch(ResetAction)
            viewModel.dispatch(StopAction)
        }
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(subtitle)
        }
        val bar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(24, 8, 8, 8)
            elevation = 8f
            // Stays hidden until the first collected state says otherwise.
            visibility = View.GONE
            // Zero width with weight 1 gives the texts whatever space the buttons leave, so long
            // titles get ellipsized.
            addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(playPause)
            addView(close)
        }
        webView.rootView.findViewById<ViewGroup>(android.R.id.content)!!.addView(
            bar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
        )

        (context as LifecycleOwner).lifecycleScope.launch {
            // combine emits the latest pair whenever either flow changes, starting with their
            // current values. The cast above needs a LifecycleOwner context, and collection ends
            // when its lifecycle is destroyed.
            combine(viewModel.sourceState, viewModel.playbackState, ::Pair).collect { (source, playback) ->
                bar.visibility = if (source.isActive && source.displayUI) View.VISIBLE else View.GONE
                title.text = source.podcast?.title
                subtitle.text = source.podcast?.toMediaItem()?.mediaMetadata?.subtitle
                playPause.setImageResource(if (playback.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
                playPause.contentDescription = if (playback.isPlaying) "Pause" else "Play"
            }
        }
    }

    private fun label() = TextView(context).apply {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(Color.BLACK)
    }

    private fun button(icon: Int, description: String, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = description
        setOnClickListener { onClick() }
    }
}
