/*
 * Checks the document viewer: a download from a MockWebServer, cookies sent with it, display in an
 * in-app PDFView with a tappable overlay, hand-off of other file types to an external app, and the
 * reported errors. Downloads finish off the main thread, so each launch polls until its reply
 * arrives. Helpers walk the window's view tree to find PDF views and labelled buttons, and send
 * touches to them. The server is shut down after each test.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import com.fendator.capacitor.plugin.tabs.ModalView
import com.github.barteksc.pdfviewer.PDFView
import example.BridgeHost
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentViewerTest {
    private val server = MockWebServer()
    /**
     * A minimal one-page PDF that the PDF view can open.
     */
    private val pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
        "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R>>endobj\n%%EOF"

    @After fun stop() = server.shutdown()

    /**
     * Queues one response per expected download, so a test that launches twice enqueues twice.
     */
    private fun serve(body: String = pdf, type: String = "application/pdf") =
        server.enqueue(MockResponse().setHeader("Content-Type", type).setBody(body))

    // Downloads run off the main thread.
    private fun BridgeHost.await(done: () -> Boolean) = repeat(200) { if (!done()) { Thread.sleep(10); idle() } }
    /**
     * Waits for the reply through await, which checks the condition up to 200 times and sleeps 10
     * ms and idles the host between failed checks, about two seconds in all before it gives up
     * without failing.
     */
    private fun BridgeHost.launch(options: String) =
        call("FendatorDocumentViewer.launch", options).also { r -> await { r.results.isNotEmpty() } }

    /**
     * Collects a view and all of its descendants, depth first, so viewers nested anywhere under
     * the decor view are found.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun BridgeHost.views() = all(activity.window.decorView).filterIsInstance<PDFView>()
    /**
     * Matches by content description, which is how the overlay's Close and Download buttons are
     * found.
     */
    private fun BridgeHost.button(label: String) = ArrayList<View>().also {
        activity.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }
    /**
     * A down and then an up event at (5, 5) make one tap on the view.
     */
    private fun tap(v: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, 5f, 5f, 0))
    }

    @Test fun showsPdfInAppWithOverlay() {
        serve(); serve()
        val url = server.url("/report.pdf").toString()
        val host = BridgeHost.start()
        // The cookie stored for the document url must be sent with the download request.
        CookieManager.getInstance().setCookie(url, "id=1")
        assertEquals(null, host.launch("""{"url":"$url","useInAppPdfViewer":true}""").error)
        assertEquals("id=1", server.takeRequest().getHeader("Cookie"))
        val pdfView = host.views().single()
        val overlay = host.button("Close").single().parent as View
        // Without pdfDownloadEnabled the overlay has no Download button.
        assertEquals(listOf(View.VISIBLE, 0), listOf(pdfView.visibility, host.button("Download").size))
        // The first tap hides the overlay and the second shows it again, each checked after 400 ms
        // of idle time.
        tap(pdfView); host.idle(400)
        assertEquals(View.GONE, overlay.visibility)
        tap(pdfView); host.idle(400)
        assertEquals(View.VISIBLE, overlay.visibility)
        host.button("Close").single().performClick()
        // Close removes the viewer from the window.
        assertEquals(0, host.views().size)

        host.launch("""{"url":"$url","useInAppPdfViewer":true,"pdfDownloadEnabled":true}""")
        // The result is discarded, so the single() below sees only the intent started by Download,
        // which must be a chooser.
        host.started()
        host.button("Download").single().performClick()
        assertEquals(Intent.ACTION_CHOOSER, host.started().single().action)
    }

    @Test fun handsOtherFilesToAnotherApp() {
        serve("hello", "text/plain"); serve()
        val host = BridgeHost.start()
        // With activity checking on, a start succeeds only if an installed activity matches the
        // intent, so the text viewer is registered for text/plain.
        shadowOf(host.activity.application).checkActivities(true)
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
        shadowOf(host.activity.packageManager).run {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        host.started()
        // A text file is not shown in-app, even with useInAppPdfViewer, and is handed to the
        // matching app instead.
        assertEquals(null, host.launch("""{"url":"${server.url("/notes.txt")}","useInAppPdfViewer":true}""").error)
        val sent = host.started().single()
        assertEquals("text/plain", sent.type)
        // The intent's content uri must read back the body that was downloaded.
        assertEquals("hello", host.activity.contentResolver.openInputStream(sent.data!!)!!.use { it.reader().readText() })
        // Without the in-app viewer and with no app registered for PDF, the launch fails with this
        // message.
        assertEquals("No app found to open this document", host.launch("""{"url":"${server.url("/r.pdf")}"}""").error)
    }

    @Test fun rejectsErrors() {
        server.enqueue(MockResponse().setResponseCode(404))
        val host = BridgeHost.start()
        assertEquals("Must provide a url to open", host.launch("{}").error)
        // A non-success HTTP status is reported with its code, for example 404 gives "Download
        // failed: HTTP 404".
        assertEquals("Download failed: HTTP 404", host.launch("""{"url":"${server.url("/a.pdf")}"}""").error)
        // Nothing listens on port 1, so the connection error text follows the fixed prefix.
        Assert.assertTrue(host.launch("""{"url":"http://127.0.0.1:1/a.pdf"}""").error!!.startsWith("Download failed: "))
    }

    @Test fun modalTabDownloadOpensViewerNextLaunchReplacesItDestroyReleasesIt() {
        serve(); serve()
        val host = BridgeHost.start()
        // A PDF that a modal tab opens externally is shown in the in-app viewer.
        ModalView.openUriExternally(Uri.parse(server.url("/d").toString()), "application/pdf")
        host.await { host.views().isNotEmpty() }
        assertEquals(1, host.views().size)
        host.launch("""{"url":"${server.url("/a.pdf")}","useInAppPdfViewer":true}""")
        // A new launch replaces the open viewer, so there is still exactly one.
        assertEquals(1, host.views().size)
        // Destroying the activity removes the viewer.
        host.controller.pause().stop().destroy()
        assertEquals(0, host.views().size)
    }
}
