package example

import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.fendator.capacitor.MainActivity
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.io.File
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

    /** Android delivers a new intent to the running activity: a resumed one is paused before and resumed after. */
    fun intent(intent: Intent) {
        val resumed = activity.lifecycle.currentState == Lifecycle.State.RESUMED
        if (resumed) controller.pause()
        controller.newIntent(intent)
        if (resumed) controller.resume()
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

    /** Real time passes, the device's clock with it, for the app's own threads (downloads, the audio player, the log dispatcher). */
    fun waitFor(ms: Long) {
        repeat((ms / TICK_MS).toInt()) {
            Thread.sleep(TICK_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS))
        }
        drain()
    }

    /** The activity that the app last started for a result. */
    fun next(): Intent = shadowOf(activity).nextStartedActivityForResult.intent

    /** [file] copied into the app's files, as the app's FileProvider content URI. */
    private fun share(file: File): Uri = FileProvider.getUriForFile(
        activity, activity.packageName + ".fileprovider", file.copyTo(File(activity.filesDir, file.name), true))

    /**
     * [intent]'s activity returns [code], as Android delivers it: a permission request gets every permission it asks
     * for granted (or denied), a camera capture gets the first file's bytes at its EXTRA_OUTPUT, and a picker gets
     * [files] as the app's content URIs (one as data, several as ClipData).
     */
    fun result(code: Int = RESULT_OK, files: List<File> = emptyList(), granted: Boolean = true, intent: Intent = next()) {
        val names = intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val data = when {
            names != null -> {
                shadowOf(activity.application).run { if (granted) grantPermissions(*names) else denyPermissions(*names) }
                Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS,
                    IntArray(names.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED })
            }
            output != null -> null.also {
                files.firstOrNull()?.let { f -> activity.contentResolver.openOutputStream(output)!!.use { it.write(f.readBytes()) } }
            }
            files.size == 1 -> Intent().setData(share(files[0]))
            files.isNotEmpty() -> files.map(::share).let { uris ->
                Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
            }
            else -> null
        }
        shadowOf(activity).receiveResult(intent, code, data)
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

    private inner class Recorder : MessageHandler(bridge, bridge.webView, null) {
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
        private const val TICK_MS = 20L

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
