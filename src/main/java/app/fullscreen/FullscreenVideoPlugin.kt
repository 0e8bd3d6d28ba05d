/*
 * Puts the WebView's fullscreen content over the activity's decor view and hides the system bars,
 * then undoes both on hide. A non-null customView marks fullscreen as active, and a show request
 * while it is active is turned into a hide. Both paths share one lazily built insets controller.
 */
package app.fullscreen

import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shows fullscreen web content on top of the activity's decor view and hides the system bars meanwhile.
 */
class FullscreenVideoPlugin(private val bridge: Bridge) : BridgeWebChromeClient(bridge) {

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Built from the activity window on the first show or hide, then reused.
     */
    private val controller: WindowInsetsControllerCompat by lazy { createController() }

    private fun createController(): WindowInsetsControllerCompat {
        val window: Window = bridge.activity.window
        return WindowCompat.getInsetsController(window, window.decorView)
    }

    override fun onHideCustomView() {
        val decorView = bridge.activity.window.decorView
        if (decorView is FrameLayout) {
            decorView.removeView(customView)

            controller.show(WindowInsetsCompat.Type.systemBars())
            // Notifies the WebView once; nulling the callback stops a repeated hide from notifying
            // it again.
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            bridge.webView.clearFocus()
        }
        // Cleared even when the decor view is not a FrameLayout, so the next show request is
        // accepted.
        customView = null
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        val decorView = bridge.activity.window.decorView

        // A view that is not a FrameLayout, or any request while one is already shown, ends
        // fullscreen instead of stacking views.
        if (customView == null && view is FrameLayout) {
            customView = view
            customViewCallback = callback
            if (decorView is FrameLayout) {
                decorView.addView(
                    view,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                )
            }
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden system bars reappear transiently on swipe
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            onHideCustomView()
        }
    }
}
