// Stand-in for MSAL (the sign-in service's client library), which no registry here serves.
package com.microsoft.identity.client

import android.app.Activity
import android.content.Context
import java.io.File
import java.net.URI
import org.json.JSONObject

/**
 * No sign-in service is reachable here: interactive sign-in is cancelled (no user) unless [setUser] has set the
 * account and token it returns; silent sign-in answers only for an account that signed in and was not removed.
 */
class PublicClientApplication private constructor(
    private val tenantId: String,
    private val authority: String,
) : IPublicClientApplication {

    override fun acquireToken(activity: Activity, scopes: Array<String>, callback: AuthenticationCallback) {
        val (username, id, token) = user ?: return callback.onCancel()
        val result = Result(token, Account(username, id, tenantId, authority))
        tokens[id] = result
        callback.onSuccess(result)
    }

    override fun acquireTokenSilentAsync(
        scopes: Array<String>,
        account: IAccount,
        authority: String,
        callback: SilentAuthenticationCallback,
    ) {
        val result = tokens[account.id]
        if (result == null) {
            callback.onError(MsalException("no_account_found", "No token cached for this account"))
        } else {
            callback.onSuccess(result)
        }
    }

    override fun removeAccount(account: IAccount, callback: IPublicClientApplication.RemoveAccountCallback) {
        tokens.remove(account.id)
        callback.onRemoved()
    }

    private data class Account(
        override val username: String,
        override val id: String,
        override val tenantId: String,
        override val authority: String,
    ) : IAccount

    private data class Result(override val accessToken: String, override val account: IAccount) :
        IAuthenticationResult

    companion object {
        private var user: Triple<String, String, String>? = null
        private val tokens = mutableMapOf<String, Result>()

        /** Sets the account (username, id) and token an interactive sign-in returns; null username: no user. */
        @JvmStatic
        fun setUser(username: String?, id: String = "", accessToken: String = "") {
            user = username?.let { Triple(it, id, accessToken) }
        }

        /** Reads [configFile] (client_id and an AAD authority's tenant) and reports the application or the error. */
        @JvmStatic
        fun create(
            context: Context,
            configFile: File,
            listener: IPublicClientApplication.ApplicationCreatedListener,
        ) {
            val application = try {
                val config = JSONObject(configFile.readText())
                val tenant = config.getJSONArray("authorities").getJSONObject(0)
                    .getJSONObject("audience").getString("tenant_id")
                require(config.getString("client_id").isNotBlank() && tenant.isNotBlank()) { "Blank client or tenant id" }
                PublicClientApplication(tenant, URI("https://login.microsoftonline.com/$tenant").toString())
            } catch (e: Exception) {
                return listener.onError(MsalException("invalid_configuration", e.message ?: "Invalid configuration", e))
            }
            listener.onCreated(application)
        }
    }
}
