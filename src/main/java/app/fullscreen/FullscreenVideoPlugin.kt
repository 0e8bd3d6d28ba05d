package app.fullscreen

import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

import x2.k1_2
import x2.n2_2
import x2.z1_2

/**
 * Shows fullscreen web content on top of the activity's decor view and hides the system bars meanwhile.
 */
class FullscreenVideoPlugin(private val bridge: Bridge) : BridgeWebChromeClient(bridge) {

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Built on first access, so the window is read only when a custom view is first shown or
     * hidden, not when the plugin is constructed.
     */
    private val controllerLazy = lazy { createController() }

    private val controller: n2_2
        get() = controllerLazy.value

    private fun createController(): n2_2 {
        val window: Window = bridge.k().window
        return k1_2.b(window, window.decorView)
    }

    override fun onHideCustomView() {
        val decorView = bridge.k().window.decorView
        if (decorView is FrameLayout) {
            decorView.removeView(customView)

            controller.f(z1_2.o_2.i())
            customViewCallback?.onCustomViewHidden()
            // Cleared after use so a repeated hide does not report the view as hidden twice.
            customViewCallback = null
            bridge.H().clearFocus()
        }
        // Reset even when the decor view is not a FrameLayout, so a later show request is
        // accepted.
        customView = null
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        val decorView = bridge.k().window.decorView

        // If a view is already shown, or the new view is not a FrameLayout, the current view is
        // hidden instead.
        if (customView == null && view is FrameLayout) {
            customView = view
            customViewCallback = callback
            if (decorView is FrameLayout) {
                // -1 is MATCH_PARENT in both directions, so the view covers the whole decor view.
                decorView.addView(view, FrameLayout.LayoutParams(-1, -1))
            }
            controller.a(z1_2.o_2.i())
            // Hidden system bars reappear transiently on swipe
            controller.e(2)
        } else {
            onHideCustomView()
        }
    }
}
