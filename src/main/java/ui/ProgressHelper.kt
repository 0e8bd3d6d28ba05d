package ui

import android.view.View

object ProgressHelper {
    /** Removes a progress indicator from the layout once its work is done. */
    fun hide(view: View) {
        view.visibility = View.GONE
    }
}
