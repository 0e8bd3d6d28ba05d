/*
 * Creates the WebView for a modal tab and passes its navigation, progress, download, file chooser
 * and HTTP auth events on to ModalView. create must run first: it stores the view in webView,
 * which the permission handlers read to test the current page's URL against FendatorTabs'
 * allow-lists. Client handles the page lifecycle and, after each finished page, hands the original
 * plugin call to FendatorTabs. ChromeClient answers camera and geolocation prompts itself.
 */
package com.fendator.capacitor.plugin.tabs

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.PluginCall

/**
 * Builds the modal's WebView and reports what it does to [modalView].
 */
class ModalWebView(private val modalView: ModalView, private val activity: Activity) {
    /**
     * Null until create runs. While it is null, isAllowListed gets a null URL and every camera or
     * location prompt is refused.
     */
    var webView: WebView? = null
        private set

    fun create(userAgent: String, pluginCall: PluginCall): WebView {
        val view = WebView(activity)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.userAgentString = userAgent
        // Client keeps pluginCall so that each finished page can pass it on to
        // requestPermissionsIfNeeded.
        view.webViewClient = Client(pluginCall)
        view.webChromeClient = ChromeClient()
        view.setDownloadListener { url, agent, contentDisposition, mimeType, length ->
            modalView.onDownloadStart(url, agent, contentDisposition, mimeType, length)
        }
        // Stored so the ChromeClient permission handlers can read the page's current URL.
        webView = view
        return view
    }

    /**
     * A case-insensitive prefix test. For example, "ABC/page" matches the prefix "abc". A null URL
     * or an empty list gives false.
     */
    private fun isAllowListed(url: String?, prefixes: List<String>) =
        url != null && prefixes.any { url.startsWith(it, ignoreCase = true) }

    private inner class Client(private val pluginCall: PluginCall) : WebViewClient() {
        /** A URL matching the tab's pattern closes the tab instead of loading. */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            modalView.matchesUrlPattern(request.url.toString())

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            modalView.onPageStarted(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            modalView.onPageFinished(url)
            // Runs after ModalView has been told, for every finished page. Any permission request
            // therefore depends on the URL just loaded.
            FendatorTabs.instance.requestPermissionsIfNeeded(url, pluginCall)
        }

        /** Reached for main-frame errors only (the newer overload forwards those here). */
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            modalView.onReceivedError(description, failingUrl)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            modalView.onUrlChanged(url)
        }

        /** ModalView answers true when it leaves the request alone; the default then cancels it. */
        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            if (modalView.onReceivedHttpAuthRequest(view, handler, host, realm)) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            modalView.setProgress(newProgress)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            modalView.onShowFileChooser(filePathCallback, fileChooserParams)
            // Returning true tells the WebView that the chooser is handled. ModalView then holds
            // filePathCallback and has to answer it.
            return true
        }

        /** The camera for pages under the camera allow-list; anything else is denied. */
        override fun onPermissionRequest(request: PermissionRequest) {
            // Only video capture is kept. A request for camera and microphone together grants just
            // the camera, and a request without the camera is denied.
            val camera = request.resources.filter { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
            if (camera.isNotEmpty() && isAllowListed(webView?.url, FendatorTabs.URL_PREFIX_ALLOW_LIST_CAMERA_PERM)) {
                request.grant(camera.toTypedArray())
            } else {
                request.deny()
            }
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // The third argument, false, means the answer is not remembered. Each prompt is
            // decided again, and it is checked against the page's URL rather than the requesting
            // origin.
            callback.invoke(origin, isAllowListed(webView?.url, FendatorTabs.URL_PREFIX_ALLOW_LIST_LOCATION_PERM), false)
        }
    }
}
