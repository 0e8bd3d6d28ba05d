/*
 * Drives the FendatorTabs plugin through a bridge hosted under Robolectric. Plugin calls go in as
 * JSON strings through host.call, then the tab's web view and its shadowed WebViewClient are
 * driven directly, and the listener results collected earlier are checked at the end. The tab
 * field holds the id of the latest tab, and the view and client getters read it on each use, so a
 * tab must be opened before either is touched. The tests cover option checks, events per tab, file
 * choosing, downloads, basic auth and permission requests.
 */
package com.fendator.capacitor.plugin.tabs

import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.view.*
import android.webkit.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import example.BridgeHost
import okhttp3.mockwebserver.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog

@RunWith(RobolectricTestRunner::class)
class FendatorTabsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a new host.
     */
    private val host = BridgeHost.start()
    private val u = "https://a.test/"
    private var tab = ""
    /**
     * Looks the tab up in the plugin's modalViews on each access. It throws once that tab is gone,
     * so use it only while the tab is open.
     */
    private val view get() = (host.bridge.getPlugin("FendatorTabs").instance as FendatorTabs).modalViews[tab]!!.webView
    private val client get() = shadowOf(view).webViewClient

    /**
     * The extra options o are pasted raw inside the JSON object, so they must start with a comma.
     * The call returns the error message, or null on success.
     */
    private fun call(m: String, o: String = "") = host.call("FendatorTabs.$m", """{"tabId":"$tab"$o}""").error
    private fun open(o: String = "") {
        // The theme must be present, as the first assertion below shows. The returned tabId
        // becomes the current tab.
        tab = host.call("FendatorTabs.open", """{"url":"$u","theme":{}$o}""").data.getString("tabId")!!
    }
    /**
     * Sends a single touch with action 1, which is MotionEvent.ACTION_UP, to the view with that id
     * in the latest dialog.
     */
    private fun tap(id: Int) = getLatestDialog().findViewById<View>(id)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, 1, 0f, 0f, 0))

    @Test
    fun tabsOpenReportEventsAndClose() {
        assertEquals("`theme` is missing", host.call("FendatorTabs.open", """{"url":"$u"}""").error)
        // The listeners are registered before any tab opens, so each results list gathers every
        // event of the test, in order.
        val (started, finished, failed, pressed, closed) = listOf("loadStarted", "loadFinished", "loadError", "buttonPressed",
            "closed").map { host.call("FendatorTabs.addListener", """{"eventName":"$it"}""").results }
        open(""","customUserAgent":"UA","buttonRight":{"title":"Go"}""")
        // Keeps the first tab's id and dialog, because tab and getLatestDialog move on with later
        // opens.
        val (first, dialog) = tab to getLatestDialog()
        assertEquals(listOf(true, u, "UA"), listOf(dialog.isShowing, shadowOf(view).lastLoadedUrl, view.settings.userAgentString))
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        assertEquals(listOf("`url` not provided", "`title` not provided", "`title` or `icon` should be provided"),
            listOf("openUrl", "setTitle", "setRightButton").map { call(it) })
        // Both calls must succeed. The elvis operator reaches setTitle only when openUrl returned
        // null.
        assertNull(call("openUrl", ""","url":"${u}y"""") ?: call("setTitle", ""","title":"New""""))
        // Error code -2 with description "down" becomes the loadError event checked at the end.
        @Suppress("DEPRECATION") client.onReceivedError(view, -2, "down", u)
        tap(12)
        assertEquals("New", "${dialog.findViewById<TextView>(10)!!.text}")
        tap(11)
        // With the pattern "/done$", visiting a URL ending in /done closes the tab. That close is
        // the second closed event, with userCancelled false and that URL.
        open(""","pattern":"/done$"""")
        client.doUpdateVisitedHistory(view, "${u}done", false)
        open()
        // The back key closes this tab, which counts as a user cancel.
        getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        open(""","buttonRight":{"icon":"none.png"}""")
        assertNull(getLatestDialog().findViewById<View>(12))
        assertNull(call("close"))
        host.idle()
        // After host.idle the closed tab is gone, so a second close reports it missing.
        assertEquals("No tab found with tabId: $tab", call("close"))
        assertEquals("`tabId` not provided", host.call("FendatorTabs.close").error)
        val result = { e: List<com.getcapacitor.JSObject>, i: Int, key: String -> e[i].getJSObject("result")!![key] }
        assertEquals(listOf(first, "${u}y", "${u}y", "down", 1, false), listOf(started[0].getString("tabId"),
            result(started, 0, "url"), result(finished, 0, "url"), result(failed, 0, "description"), pressed.size, dialog.isShowing))
        // There is one close per opened tab, in opening order. Only the first tab's close and the
        // back-key close are user cancels.
        assertEquals(listOf(true, false, true, false), closed.indices.map { result(closed, it, "userCancelled") })
        assertEquals("${u}done", result(closed, 1, "url"))
    }

    @Test
    fun tabsOpenedTogetherReportTheirOwnEvents() {
        val started = host.call("FendatorTabs.addListener", """{"eventName":"loadStarted"}""").results
        val js = com.getcapacitor.MessageHandler(host.bridge, host.bridge.webView, null)
        // Both opens are posted before draining, with callback ids t1 and t2. Setting tab = "t1"
        // below relies on a tab taking its callback id as its tabId.
        for (id in listOf("t1", "t2")) js.postMessage("""{"callbackId":"$id","pluginId":"FendatorTabs","methodName":"open",
            "options":{"url":"$u","theme":{}}}""")
        host.drain()
        tab = "t1"
        // Only t1's page start is fired, so exactly one loadStarted event, for t1, may arrive.
        client.onPageStarted(view, u, null)
        assertEquals("t1", started.single().getString("tabId"))
    }

    @Test
    fun chosenFileOrNothingReachesThePage() {
        open()
        val got = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(".pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val file = Uri.parse("content://f/1")
        // The first round returns the file with RESULT_OK (-1). The second returns no data with
        // RESULT_CANCELED (0), so the callback gets the list and then null.
        for (data in listOf(Intent().setData(file), null)) {
            shadowOf(view).webChromeClient.onShowFileChooser(view, { got.add(it?.toList()) }, params)
            shadowOf(host.activity).receiveResult(host.started().single(), if (data == null) 0 else -1, data)
            host.drain()
        }
        assertEquals(listOf(listOf(file), null), got)
    }

    @Test
    fun downloadsOpenInTheViewerOrAnotherApp() {
        open()
        val zip = Intent(Intent.ACTION_VIEW, Uri.parse("${u}f.zip"))
        // Registering a handler for the zip view intent lets the plugin start it. The pdf is
        // served by the mock server, and its request path shows the plugin fetched it itself.
        shadowOf(host.activity.packageManager).addResolveInfoForIntent(zip, ResolveInfo().apply { activityInfo = ActivityInfo() })
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("%PDF-1.4")) }
        shadowOf(view).downloadListener.onDownloadStart("${zip.data}", "", "", "application/zip", 1)
        shadowOf(view).downloadListener.onDownloadStart("${server.url("/d.pdf")}", "", "", "application/pdf", 8)
        assertEquals(zip.data, host.started().single().data)
        assertEquals("/d.pdf", server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)?.path)
        server.shutdown()
    }

    @Test
    fun basicAuthUsesStoredCredentialsOrAsks() {
        open(""","basicAuthConfig":{"enabled":true,"title":"Sign in"}""")
        var answer = ""
        val handler = object : HttpAuthHandler() {
            override fun useHttpAuthUsernamePassword() = true
            override fun proceed(user: String, password: String) { answer = "$user:$password" }
            override fun cancel() { answer = "cancel" }
        }
        // Stored credentials u and p, together with useHttpAuthUsernamePassword returning true,
        // make the plugin proceed without a dialog.
        val stored = object : WebView(host.activity) {
            override fun getUrl() = u
            override fun getHttpAuthUsernamePassword(host: String, realm: String) = arrayOf("u", "p")
        }
        client.onReceivedHttpAuthRequest(stored, handler, "h", "r")
        assertEquals("u:p", answer)
        for ((button, want) in listOf(AlertDialog.BUTTON_POSITIVE to "a:b", AlertDialog.BUTTON_NEGATIVE to "cancel")) {
            // The tab's own view has no stored credentials, so a dialog with the configured title
            // appears. Its fields get "a" and "b"; the positive button proceeds with them and the
            // negative one cancels.
            client.onReceivedHttpAuthRequest(view, handler, "h", "r")
            host.idle()
            val dialog = getLatestDialog() as AlertDialog
            assertEquals("Sign in", "${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text}")
            val fields = dialog.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>()
            fields.forEachIndexed { i, field -> field.setText("ab".substring(i, i + 1)) }
            dialog.getButton(button).performClick()
            host.idle()
            assertEquals(want, answer)
        }
    }

    @Test
    fun allowListedPagesAskForCameraThenLocation() {
        open()
        val activity = shadowOf(host.activity)
        // Finishing a page at the first camera allow-listed prefix requests CAMERA. Granting it
        // (result 0) must lead to a request that includes fine location.
        client.onPageFinished(view, FendatorTabs.URL_PREFIX_ALLOW_LIST_CAMERA_PERM[0])
        val camera = activity.lastRequestedPermission
        assertEquals(listOf("android.permission.CAMERA"), camera.requestedPermissions.toList())
        host.activity.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, intArrayOf(0))
        host.drain()
        assertTrue("android.permission.ACCESS_FINE_LOCATION" in activity.lastRequestedPermission.requestedPermissions)
    }
}
