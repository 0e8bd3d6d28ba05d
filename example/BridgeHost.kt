package example

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.core.content.FileProvider
import com.fendator.capacitor.MainActivity
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the web app's part against the real App and MainActivity under Robolectric: calls arrive as the web view's
 * JavaScript posts them, and every response (an event too) is recorded as the web view would receive it.
 */
class BridgeHost private constructor(val controller: ActivityController<MainActivity>) {

    /** The responses of one call, in order: the data of each success, or `{"error": message}`. */
    class Reply(val name: String) {
        val results = mutableListOf<JSObject>()
        val data: JSObject get() = results.last { !it.has("error") }
        val error: String? get() = results.lastOrNull()?.takeIf { it.has("error") }?.getString("error")
    }

    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge

    /** Every response as one line, `Plugin.method -> {...}` or `Plugin.method -> error: message`. */
    val printed: MutableList<String> = mutableListOf()

    private val replies = mutableMapOf<String, Reply>()
    private var nextCallbackId = 1
    private val handler = Recorder()

    fun call(name: String, options: String = "{}"): Reply {
        val (pluginId, methodName) = name.split(".", limit = 2)
        val callbackId = (nextCallbackId++).toString()
        val reply = Reply(name)
        synchronized(replies) { replies[callbackId] = reply }
        handler.postMessage(
            JSObject().put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName)
                .put("options", JSObject(options)).toString()
        )
        drain()
        return reply
    }

    /** Android delivers a new intent to the running activity (paused around it, as Android does). */
    fun intent(intent: Intent) {
        controller.newIntent(intent)
        drain()
    }

    fun lifecycle(step: String) {
        when (step) {
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            "stop" -> controller.stop()
            "start" -> controller.restart()
            else -> throw IllegalArgumentException("unknown lifecycle step: $step")
        }
        drain()
    }

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        drain()
    }

    /** The activities the app started since the last look. */
    fun started(): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /** Lets the plugin thread and the main looper run until both have nothing left to do. */
    fun drain() {
        repeat(3) {
            val done = CountDownLatch(1)
            bridge.execute { done.countDown() }
            done.await(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private inner class Recorder : MessageHandler(controller.get().bridge, controller.get().bridge.webView, null) {
        override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
            val result = if (errorResult != null) {
                JSObject().put("error", JSObject(errorResult.toString()).getString("message"))
            } else {
                successResult?.let { JSObject(it.toString()) } ?: JSObject()
            }
            val reply = synchronized(replies) { replies[call.callbackId] }
            if (reply != null) {
                synchronized(printed) {
                    reply.results.add(result)
                    printed.add("${reply.name} -> " + (result.getString("error")?.let { "error: $it" } ?: "$result"))
                }
            }
            super.sendResponseMessage(call, successResult, errorResult)
        }
    }

    companion object {
        /** Starts App and MainActivity as Android does, optionally with a launch intent. */
        fun start(launch: Intent? = null): BridgeHost {
            // Robolectric reports no WebView package; Capacitor's minimum WebView check reads it.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"; versionName = "130.0.6723.0"
            })
            // FileProvider keeps the first app's folders; each Robolectric test has new ones.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
                .clear()
            return BridgeHost(Robolectric.buildActivity(MainActivity::class.java, launch).setup()).also { it.drain() }
        }
    }
}
