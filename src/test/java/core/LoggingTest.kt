/*
 * Checks that the app's log lines reach a remote endpoint, here a MockWebServer. Its dispatcher
 * unpacks each posted JSON body's `lines` array into "LEVEL message" strings on a queue. `line`
 * moves queued strings into `seen` until one matches, so a test can wait for a marker and then
 * assert on everything seen so far, including lines that never arrived. setUp starts the
 * dispatcher and host and points AppConfig at the server. tearDown turns deep link and Intune
 * logging back off and reloads the bundled config, since AppConfig is global state shared across
 * tests.
 */
package core

import android.content.*
import android.net.Uri
import com.fendator.capacitor.app.App
import com.getcapacitor.CapConfig
import com.getcapacitor.Logger
import example.BridgeHost
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val server = MockWebServer()
    private val accepted = LinkedBlockingQueue<String>() // "LEVEL message" of each line the server took
    private val seen = mutableListOf<String>()
    // Read and cleared on the server's dispatch thread, hence volatile; only the first request
    // containing this text is refused.
    @Volatile private var failNext: String? = null // the first request holding this gets a 500
    private lateinit var host: BridgeHost
    private val app get() = host.activity.application as App
    private val endpoint get() = """{"endpoint":"${server.url("/logs")}"}"""

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                // After the 500 the text is cleared, so a resent batch holding the same line is
                // accepted.
                if (failNext?.let { it in body } == true) return MockResponse().setResponseCode(500).also { failNext = null }
                val lines = JSONObject(body).getJSONArray("lines")
                (0 until lines.length()).mapTo(accepted) { lines.getJSONObject(it).run { "${getString("level")} ${getString("message")}" } }
                return MockResponse()
            }
        }
        host = BridgeHost.start()
        Logger.init(CapConfig.Builder(app).create()) // device log on, as in a debuggable build
        useConfig(endpoint)
    }

    @After fun tearDown() {
        deepLinkLog("{}")
        intuneLog("{}")
        app.assets.open("capacitor.config.json").use { AppConfig.load(it) }
        server.shutdown()
    }

    private fun useConfig(json: String) = AppConfig.load(json.byteInputStream())

    /** The first accepted line whose message holds [text]. */
    private fun line(text: String): String {
        while (true) {
            seen.firstOrNull { text in it }?.let { return it }
            // Waits up to five seconds for each queued line and fails the test if none arrives.
            // Lines that don't match are still kept in `seen` for later `none` checks.
            seen += accepted.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no line $text")
        }
    }

    /** A second App on [config], run through the given start steps. */
    private fun appWith(config: String, vararg steps: String) = App().also { a ->
        useConfig(config)
        // Attaches a base context whose application context is the new App itself, so code asking
        // for the application gets this instance and not the running one.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java).apply { isAccessible = true }
            .invoke(a, object : ContextWrapper(app) { override fun getApplicationContext() = a })
        // Runs each named private App method, in the order given.
        steps.forEach { App::class.java.getDeclaredMethod(it).apply { isAccessible = true }.invoke(a) }
    }

    @Test fun configIsReadAtStart() {
        // loadConfig replaces the empty config loaded by appWith; the expected values are the ones
        // it yields.
        appWith("{}", "loadConfig")
        assertEquals("http://127.0.0.1:8089/logs", AppConfig.getEndpoint())
        assertEquals("production", AppConfig.getEnvironment())
        assertEquals("dustogo", AppConfig.getParseApplicationId())
        useConfig("{}")
        // Both getters return empty strings when their keys are missing, so the concatenation is
        // empty.
        assertEquals("", AppConfig.getEndpoint() + AppConfig.getParseApplicationId())
    }

    @Test fun dispatcherPostsLinesKeepsFailedOnesAndNeedsEndpoint() {
        failNext = "queued"
        app.component.log("queued", LogLevel.WARN)
        // Passes only if the line refused with a 500 was sent again.
        assertEquals("WARN queued", line("queued"))
        assertNull(failNext)
        assertTrue(ShadowLog.getLogsForTag("Capacitor/Http").any { it.msg.startsWith("<-- 500") })

        // A dispatcher started with a blank endpoint sends nothing, even after a usable endpoint
        // is configured again.
        appWith("""{"endpoint":""}""", "startDispatcher").component.log("never sent")
        useConfig(endpoint)
        // Leaves time for any late post from that dispatcher before the running app's marker is
        // awaited.
        Thread.sleep(1500)
        app.component.log("marker")
        line("marker")
        assertTrue(seen.none { "never sent" in it })
    }

    @Test fun debugApiReachesComponentExceptInPlayground() {
        app.getDebugApi().log("debug line", LogLevel.INFO)
        assertEquals("INFO debug line", line("debug line"))

        // Playground: no initializer, so the lines go to the device log only.
        appWith("""{"environment":"playground"}""", "initDebugLogging").getDebugApi().log("playground line")
        assertTrue(ShadowLog.getLogsForTag("Capacitor/Debug").any { it.msg == "playground line" })
    }

    private fun view(url: String) = host.intent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    private fun deepLinkLog(options: String) = host.call("FendatorDeepLink.setDeepLinkLoggingStatus", options)
    private fun intuneLog(options: String) = host.call("FendatorSystem.enableIntuneLogging", options)

    @Test fun deepLinkStepsAreLoggedWhileEnabled() {
        deepLinkLog("""{"enable":true}""")
        // Every logged deep link step is prefixed with DEEPLINK_ and this id.
        val id = host.call("FendatorDeepLink.getLoggingSessionID", "{}").data.getInt("LoggingSessionID")
        host.call("FendatorDeepLink.notifyReadyForMessages", "{}")
        line("DEEPLINK_$id: notifyReadyForMessages: marked ready")
        deepLinkLog("""{"enable":false}""")
        view("dustogo://off1")
        // Options without `enable` do not turn logging on, so off2 is not logged either.
        deepLinkLog("{}")
        view("dustogo://off2")
        deepLinkLog("""{"enable":true}""")
        view("dustogo://on")
        line("DEEPLINK_$id: handleOnNewIntent: forwarded url to frontend: dustogo://on")
        assertTrue(seen.none { "dustogo://off" in it })
    }

    @Test fun intuneLinesReachComponentWhileEnabled() {
        intuneLog("""{"enabled":true}""")
        // The session id is masked to its first and last four characters: "abcd1234efgh5678"
        // becomes "abcd***5678".
        view("dustogo://on?sessionID=abcd1234efgh5678")
        intuneLog("""{"enabled":false}""")
        view("dustogo://off")
        app.component.log("marker")
        assertTrue(line("dustogo://on?sessionID=abcd***5678").startsWith("LOG INTUNE_"))
        line("marker")
        // After disabling, neither the later link nor the unmasked id appears in any line.
        assertTrue(seen.none { "INTUNE_" in it && ("dustogo://off" in it || "abcd1234" in it) })
    }

    @Test fun msalLoggerReachesComponentAndDeviceLog() {
        app.logger().info("msal info")
        app.logger().logException("msal failed", IllegalStateException("boom"))
        assertEquals("INFO msal info", line("msal info"))
        // An exception is logged at ERROR as the message, a colon, then the exception's text.
        assertEquals("ERROR msal failed: java.lang.IllegalStateException: boom", line("msal failed"))
        assertTrue(ShadowLog.getLogsForTag("Capacitor/Msal").map { it.msg }.containsAll(listOf("msal info", "msal failed")))
    }
}
