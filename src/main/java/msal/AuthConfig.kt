package msal

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The MSAL configuration file `auth_config.json` in the app's private storage.
 */
class AuthConfig(private val context: Context) {
    fun configFile(): File = File(context.filesDir, FILE_NAME)

    fun hasConfigFile(): Boolean = configFile().exists()

    /** Writes the configuration for [clientId] signing in to the tenant [aadAuthority] and returns the file. */
    fun createConfigFile(clientId: String, aadAuthority: String): File {
        val audience = JSONObject().put("type", "AzureADMyOrg").put("tenant_id", aadAuthority)
        val config = JSONObject()
            .put("client_id", clientId)
            .put("redirect_uri", redirectUri())
            .put("broker_redirect_uri_registered", true)
            .put("account_mode", "MULTIPLE")
            .put("authorities", JSONArray().put(JSONObject().put("type", "AAD").put("audience", audience)))
        return configFile().apply { writeText(config.toString()) }
    }

    fun deleteConfigFile() {
        configFile().delete()
    }

    /** `msauth://<package>/<url-encoded Base64 SHA-1 of the signing certificate>`, as MSAL expects. */
    @Suppress("DEPRECATION")
    private fun redirectUri(): String {
        val signature = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
        val hash = signature?.let {
            Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(it.toByteArray()), Base64.NO_WRAP)
        }.orEmpty()
        return "msauth://${context.packageName}/${Uri.encode(hash)}"
    }

    private companion object {
        const val FILE_NAME = "auth_config.json"
    }
}
