// Stand-in for MSAL (the sign-in service's client library), which no registry here serves.
package com.microsoft.identity.client

import android.app.Activity

/** A signed-in account. */
interface IAccount {
    val username: String
    val id: String
    val tenantId: String
    val authority: String
}

/** A token and the account it was issued to. */
interface IAuthenticationResult {
    val accessToken: String
    val account: IAccount
}

open class MsalException(val errorCode: String, message: String, cause: Throwable? = null) : Exception(message, cause)

interface SilentAuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)
    fun onError(exception: MsalException)
}

interface AuthenticationCallback : SilentAuthenticationCallback {
    fun onCancel()
}

/** An MSAL application built from a config file. */
interface IPublicClientApplication {
    interface ApplicationCreatedListener {
        fun onCreated(application: IPublicClientApplication)
        fun onError(exception: MsalException)
    }

    interface RemoveAccountCallback {
        fun onRemoved()
        fun onError(exception: MsalException)
    }

    fun acquireToken(activity: Activity, scopes: Array<String>, callback: AuthenticationCallback)

    fun acquireTokenSilentAsync(
        scopes: Array<String>,
        account: IAccount,
        authority: String,
        callback: SilentAuthenticationCallback,
    )

    fun removeAccount(account: IAccount, callback: RemoveAccountCallback)
}
