package ui

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread: at once when already there, otherwise posted to it. */
object UiThread {
    private val handler = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            handler.post(block)
        }
    }
}
