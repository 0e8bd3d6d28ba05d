package msal

import android.app.Activity
import android.content.Context
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.MsalException
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import com.microsoft.intune.mam.policy.MAMNotificationReceiverRegistry
import com.microsoft.intune.mam.policy.MAMNotificationType
import config.IntuneConfig
import java.io.File

/**
 * Holds the MSAL application built from a config file and the signed-in account, which stays registered with
 * app management while it is signed in.
 */
class SessionManager(
    private val context: Context,
    private val logger: Logger,
    private val authConfig: AuthConfig,
    notificationHandler: NotificationHandler,
) {
    @Volatile
    private var application: IPublicClientApplication? = null

    @Volatile
    private var account: IAccount? = null

    init {
        MAMNotificationReceiverRegistry.registerReceiver(notificationHandler, MAMNotificationType.MAM_ENROLLMENT_RESULT)
    }

    /**
     * Builds the MSAL application from [configFile]. With [shouldRestartCheckOnError] a failing config file is
     * deleted, so the start-up check does not find it again.
     */
    fun initialize(configFile: File, shouldRestartCheckOnError: Boolean = false, callback: (Boolean) -> Unit) {
        PublicClientApplication.create(
            context,
            configFile,
            object : IPublicClientApplication.ApplicationCreatedListener {
                override fun onCreated(application: IPublicClientApplication) {
                    this@SessionManager.application = application
                    callback(true)
                }

                override fun onError(exception: MsalException) {
                    logger.logException("MSAL application could not be created.", exception)
                    if (shouldRestartCheckOnError) authConfig.deleteConfigFile()
                    callback(false)
                }
            },
        )
    }

    fun msalApplication(): IPublicClientApplication? = application

    fun currentAccount(): IAccount? = account

    /** Keeps [account] as the signed-in one and registers it with app management. */
    fun storeAccount(account: IAccount) {
        this.account = account
        MAMEnrollmentManager.registerAccountForMAM(account.username, account.id, account.tenantId, account.authority)
    }

    /** Removes the signed-in account from MSAL and from app management. */
    fun signOut() {
        val signedIn = account ?: return
        account = null
        MAMEnrollmentManager.unregisterAccountForMAM(signedIn.username, signedIn.id)
        application?.removeAccount(
            signedIn,
            object : IPublicClientApplication.RemoveAccountCallback {
                override fun onRemoved() = logger.info("MSAL account removed.")

                override fun onError(exception: MsalException) =
                    logger.logException("MSAL account could not be removed.", exception)
            },
        )
    }

    fun acquireTokenSilently(account: IAccount, authCallback: AuthenticationCallback) {
        checkNotNull(application) { "MSAL app not initialized" }
            .acquireTokenSilentAsync(SCOPES, account, account.authority, authCallback)
    }

    fun acquireTokenInteractively(activity: Activity, authCallback: AuthenticationCallback) {
        checkNotNull(application) { "MSAL app not initialized" }.acquireToken(activity, SCOPES, authCallback)
    }

    /** App management registers accounts by their user id, so with Intune set up a sign-in must return one. */
    fun shouldVerifyUid(): Boolean = IntuneConfig.clientId().isNotBlank()

    private companion object {
        val SCOPES = arrayOf("User.Read")
    }
}
