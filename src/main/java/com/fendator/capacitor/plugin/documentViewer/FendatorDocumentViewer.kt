/*
 * Exposes a single launch method to JavaScript. It reads a url and two optional flags from the
 * call and passes them to a DocumentPresenter. The call is resolved or rejected once the presenter
 * reports Completed or Failed. The presenter is built on first use from the plugin's bridge and
 * released when the host is destroyed.
 */
package com.fendator.capacitor.plugin.documentViewer

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDocumentViewer")
class FendatorDocumentViewer : Plugin() {

    companion object {
        const val KEY_URL = "url"
        const val KEY_USE_IN_APP_VIEWER = "useInAppPdfViewer"
        const val KEY_DOWNLOAD_ENABLED = "pdfDownloadEnabled"
        const val ERROR_MISSING_KEY_URL = "Must provide a url to open"
    }

    /**
     * Built lazily, so the bridge is read only on first access; handleOnDestroy touches it too,
     * which creates it there if launch never ran.
     */
    private val presenter: DocumentPresenter by lazy {
        DocumentPresenter.create(bridge = bridge)
    }

    override fun handleOnDestroy() {
        presenter.release()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun launch(call: PluginCall) {
        // Without a url the call is rejected at once and the presenter is never reached.
        val url = call.getString(KEY_URL)
        if (url == null) {
            call.reject(ERROR_MISSING_KEY_URL)
            return
        }

        // Absent flags default to false, so a call carrying only a url gets neither the in-app
        // viewer nor downloading.
        val useInAppPdfViewer = call.getBoolean(KEY_USE_IN_APP_VIEWER) ?: false
        val pdfDownloadEnabled = call.getBoolean(KEY_DOWNLOAD_ENABLED) ?: false

        // The callback settles the call exactly once per result: resolve with no payload on
        // Completed, reject with the presenter's message on Failed.
        presenter.open(url, useInAppPdfViewer, pdfDownloadEnabled) { result ->
            when (result) {
                is DocumentPresenter.Result.Completed -> {
                    call.resolve()
                }
                is DocumentPresenter.Result.Failed -> {
                    DocumentPresenter.log("")
                    call.reject(result.message)
                }
            }
        }
    }
}
