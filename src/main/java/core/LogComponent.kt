package core

import com.fendator.capacitor.app.App
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Collects the app's log lines until the dispatcher sends them to [AppConfig.getEndpoint].
 * Nothing here touches the app before [send], as this is built while the app is constructed.
 */
class LogComponent(private val httpClient: OkHttpClient, private val app: App) {

    private val pending = ConcurrentLinkedQueue<JSONObject>()

    fun log(message: String, level: LogLevel = LogLevel.LOG) {
        pending.add(
            JSONObject()
                .put("level", level.name)
                .put("message", message)
                .put("time", System.currentTimeMillis())
        )
    }

    /**
     * Posts the queued lines as `{"app": <package>, "lines": [{"level", "message", "time"}]}`.
     * They leave the queue only once the endpoint has accepted them, so a failed send is retried
     * on the next call. Runs on the dispatcher's thread only.
     */
    fun send() {
        val lines = pending.toList()
        if (lines.isEmpty()) return
        val body = JSONObject().put("app", app.packageName).put("lines", JSONArray(lines))
        try {
            val request = Request.Builder()
                .url(AppConfig.getEndpoint())
                .post(body.toString().toRequestBody(JSON))
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) repeat(lines.size) { pending.poll() }
            }
        } catch (e: Exception) {
            // The lines stay queued for the next send.
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
