package ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Puts a full-screen view over an activity's content and takes it away again. With [immersive], [hide]
 * also hides the system bars so the content fills the screen, and [show] brings them back.
 */
class TransitionHelper(private val immersive: Boolean) {
    private var view: View? = null
    private var controller: WindowInsetsControllerCompat? = null

    fun attach(container: View, activity: Activity) {
        view = container
        controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(
            container,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    fun hide() {
        if (immersive) {
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun show() {
        if (immersive) {
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /** Brings the system bars back and removes the attached view. */
    fun reset() {
        show()
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        controller = null
    }
}
