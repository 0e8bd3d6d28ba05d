package example

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.FEATURE_CAMERA_ANY
import android.net.Uri
import com.getcapacitor.JSObject
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric and plays the web app's part from a JSON-lines file (system property `calls`,
 * default example/calls.jsonl): each line is a plugin call, an intent, a lifecycle step, an idle or a waiting time, or
 * the answer of the activity the app started for a result. Prints every response and event, then the activities the
 * app started.
 */
@RunWith(RobolectricTestRunner::class)
class WebAppHost {
    @Test
    fun run() {
        // The device has a camera, as a phone has.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(FEATURE_CAMERA_ANY, true)
        val host = BridgeHost.start()
        var shown = 0
        File(System.getProperty("calls") ?: "example/calls.jsonl").readLines().filter { it.isNotBlank() }.forEach { line ->
            val step = JSObject(line)
            when {
                step.has("call") -> host.call(step.getString("call")!!, step.getJSObject("options", JSObject()).toString())
                step.has("intent") -> host.intent(toIntent(step.getJSObject("intent")!!))
                step.has("lifecycle") -> host.lifecycle(step.getString("lifecycle")!!)
                step.has("idle") -> host.idle(step.getLong("idle"))
                step.has("wait") -> host.waitFor(step.getLong("wait"))
                step.has("result") -> step.getJSObject("result")!!.let { r ->
                    val files = r.optJSONArray("files")?.let { a -> List(a.length()) { File(a.getString(it)) } }
                    host.result(r.getInteger("code", RESULT_OK)!!, files ?: emptyList(), r.getBoolean("granted", true)!!)
                }
            }
            synchronized(host.printed) {
                host.printed.drop(shown).forEach(::println)
                shown = host.printed.size
            }
            host.started().forEach { println("started: ${it.action} ${it.dataString ?: ""}".trimEnd()) }
        }
    }

    private fun toIntent(json: JSObject): Intent {
        val intent = Intent(json.getString("action"))
        json.getString("data")?.let { intent.data = Uri.parse(it) }
        json.getJSObject("extras")?.let { extras -> extras.keys().forEach { intent.putExtra(it, extras.getString(it)) } }
        return intent
    }
}
