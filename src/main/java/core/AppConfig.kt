package core

import org.json.JSONObject
import java.io.InputStream

/**
 * The app's settings, read from assets/capacitor.config.json at start. Every getter returns a
 * blank string when its key is absent.
 */
object AppConfig {

    @Volatile
    private var config = JSONObject()

    fun load(input: InputStream) {
        config = JSONObject(input.bufferedReader().readText())
    }

    fun getEndpoint(): String = config.optString("endpoint")

    fun getEnvironment(): String = config.optString("environment")

    fun getIntuneClientId(): String = config.optString("intuneClientId")

    fun getParseApplicationId(): String = parse().optString("applicationId")

    fun getParseClientKey(): String = parse().optString("clientKey")

    fun getParseServer(): String = parse().optString("server")

    private fun parse(): JSONObject = config.optJSONObject("parse") ?: JSONObject()
}
