package com.fendator.capacitor.plugin.documentViewer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.getcapacitor.Bridge
import com.getcapacitor.Logger
import filetypes.FileTypeChecker
import filetypes.FileTypeResult
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import ui.UiThread
import java.io.IOException

/**
 * Opens documents for the web app and for downloads in modal tabs. A remote document is downloaded
 * with the app's HTTP client and the web view's cookies; a PDF meant for the app is shown in a
 * [PdfViewContainer] over the activity, anything else is handed to another app. One viewer is open at
 * a time: a new one replaces it.
 */
class DocumentPresenter private constructor(private val bridge: Bridge) {

    companion object {
        private const val TAG = "DocumentPresenter"
        private var instance: DocumentPresenter? = null

        /** The presenter of [bridge], made on first use, so the plugin and modal tabs share one viewer. */
        fun create(bridge: Bridge): DocumentPresenter =
            instance?.takeIf { it.bridge === bridge } ?: DocumentPresenter(bridge).also { instance = it }

        fun getInstance(bridge: Bridge): DocumentPresenter = create(bridge)

        fun log(message: String) {
            Logger.debug(TAG, message)
        }
    }

    sealed class Result {
        data object Completed : Result()
        data class Failed(val message: String) : Result()
    }

    sealed class Source {
        data class Uri(val value: android.net.Uri) : Source()
        data class File(val value: java.io.File) : Source()
    }

    private var viewer: PdfViewContainer? = null

    /** Opens a document that a web view offered for download, reporting the outcome to the log. */
    fun openDocument(url: String, inApp: Boolean, download: Boolean, mimeType: String?) {
        open(url, inApp, download, mimeType) { log("Opening $url: $it") }
    }

    /**
     * Opens [url] in the in-app viewer when [inApp] and it is a PDF, otherwise in another app.
     * [download] adds the save/share control to the viewer. Content URIs are read in place. The
     * callback runs on the main thread.
     */
    fun open(
        url: String,
        inApp: Boolean,
        download: Boolean,
        mimeType: String? = null,
        callback: (Result) -> Unit
    ) {
        val uri = android.net.Uri.parse(url)
        if (uri.scheme == "content") {
            UiThread.post { show(url, Source.Uri(uri), mimeType, inApp, download, callback) }
            return
        }
        val failed = { message: String -> UiThread.post { callback(Result.Failed("Download failed: $message")) } }
        val request = try {
            Request.Builder().url(url).apply {
                CookieManager.getInstance().getCookie(url)?.let { header("Cookie", it) }
            }.build()
        } catch (e: IllegalArgumentException) {
            failed(e.message ?: url)
            return
        }
        val activity = bridge.activity
        (activity.application as App).httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failed(e.message ?: e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        failed("HTTP ${it.code}")
                        return
                    }
                    val dir = java.io.File(activity.cacheDir, "documents").apply { mkdirs() }
                    val file = java.io.File(dir, uri.lastPathSegment?.substringAfterLast('/')?.takeIf { name -> name.isNotBlank() } ?: "document")
                    try {
                        file.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
                    } catch (e: IOException) {
                        failed(e.message ?: e.toString())
                        return
                    }
                    val type = it.body?.contentType()?.let { t -> "${t.type}/${t.subtype}" } ?: mimeType
                    UiThread.post { show(url, Source.File(file), type, inApp, download, callback) }
                }
            }
        })
    }

    /** Closes the open viewer, if any. */
    fun release() {
        viewer?.release()
        viewer = null
    }

    private fun show(
        url: String,
        source: Source,
        mimeType: String?,
        inApp: Boolean,
        download: Boolean,
        callback: (Result) -> Unit
    ) {
        if (inApp && FileTypeChecker.getInstance(bridge).check(url, mimeType) is FileTypeResult.Viewable) {
            showPdf(source, download, callback)
        } else {
            openExternally(source, mimeType ?: typeFromName(url), callback)
        }
    }

    private fun showPdf(source: Source, download: Boolean, callback: (Result) -> Unit) {
        release()
        val activity = bridge.activity
        val overlay = ImageOverlayView(activity, download, onClose = ::release, onDownload = { share(source) })
        val container = PdfViewContainer.create(activity, overlay) { callback(Result.Completed) }
        viewer = container
        try {
            container.setUpLayout()
            container.loadDocument(source)
        } catch (e: Exception) {
            release()
            callback(Result.Failed("Could not show the document: ${e.message}"))
        }
    }

    private fun openExternally(source: Source, mimeType: String?, callback: (Result) -> Unit) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri(source), mimeType ?: "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            bridge.activity.startActivity(intent)
            callback(Result.Completed)
        } catch (e: ActivityNotFoundException) {
            callback(Result.Failed("No app found to open this document"))
        }
    }

    private fun share(source: Source) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, contentUri(source))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        bridge.activity.startActivity(Intent.createChooser(intent, null))
    }

    private fun contentUri(source: Source): android.net.Uri = when (source) {
        is Source.Uri -> source.value
        is Source.File -> FileProvider.getUriForFile(
            bridge.activity,
            "${bridge.activity.packageName}.fileprovider",
            source.value
        )
    }

    private fun typeFromName(url: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
}
