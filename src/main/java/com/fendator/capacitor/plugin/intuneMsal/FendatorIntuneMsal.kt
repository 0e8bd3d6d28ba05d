/*
 * Exposes MSAL sign-in, sign-out and Intune management state detection to a Capacitor web app.
 * Components are built lazily through the ComponentFactory, in order: authConfig, then a
 * sessionManager that uses it, then a management state provider bound to that sessionManager. At
 * load, a saved config file triggers MSAL initialization. initiateMsalSignIn writes a new config,
 * initializes, and then signs in silently when an account exists or interactively otherwise.
 * Sign-in results reach JavaScript through listener events, because the call itself is resolved as
 * soon as initialization succeeds.
 */
package com.fendator.capacitor.plugin.intuneMsal

import auth.AuthCallback
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.microsoft.identity.client.IAccount
import com.fendator.capacitor.plugin.FendatorPlugin
import config.IntuneConfig
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.IOException
import kotlinx.coroutines.CancellationException
import management.ManagementState
import management.ManagementStateProvider
import msal.AuthConfig
import msal.SessionManager
import org.json.JSONException
import scope.launchInScope

/**
 * componentFactory defaults to the shared factory and can be replaced to supply other components.
 */
@CapacitorPlugin(name = "FendatorIntuneMsal")
internal class FendatorIntuneMsal(
    private val componentFactory: ComponentFactory = ComponentFactory.factory,
) : FendatorPlugin() {
    /**
     * Lazy so that context is read on first use rather than at construction.
     */
    private val authConfig: AuthConfig by lazy {
        componentFactory.createAuthConfig(context)
    }
    /**
     * Reuses authConfig, and creates its notification handler together with the session manager.
     */
    private val sessionManager: SessionManager by lazy {
        componentFactory.createSessionManager(
            context = context,
            logger = app.logger(),
            authConfig = authConfig,
            notificationHandler = componentFactory.createNotificationHandler(app.logger()),
        )
    }
    /**
     * Built on the same sessionManager, so detection sees the account that this plugin signed in.
     */
    private val managementStateProvider: ManagementStateProvider by lazy {
        componentFactory.createManagementStateProvider(sessionManager)
    }

    @PluginMethod
    fun getManagementState(call: PluginCall) {
        // Runs in a coroutine because the retry wait is a suspending call; the plugin call is
        // resolved or rejected from inside it.
        launchInScope(this, componentFactory.dispatcher) {
            try {
                val detectedState =
                    managementStateProvider.detectManagementState(activity).run {
                        // If the state is UNMANAGED while an account exists, wait a moment
                        // and detect the management state once more.
                        if (state() == ManagementState.UNMANAGED && hasAccount()) {
                            // With the default 2000 ms, an UNMANAGED result for an existing
                            // account is checked once more after two seconds, and the second
                            // result is returned whatever it is.
                            componentFactory.delayFunction.invoke(MANAGEMENT_STATE_RETRY_DELAY_MS)
                            managementStateProvider.detectManagementState(activity)
                        } else {
                            this
                        }
                    }
                call.resolve(detectedState.toJSObject())
            } catch (e: CancellationException) {
                app.logger().logException("$MNG_STATE_TAG CancellationException", e)
                throw e
            } catch (e: Exception) {
                app.logger().logException("$MNG_STATE_TAG Rejecting, Exception", e)
                call.reject("Failed to detect management state", e)
            }
        }
    }

    @PluginMethod
    fun isMsalEnabled(call: PluginCall) {
        // This only reports whether a client id is configured. A blank or whitespace id gives
        // false, and MSAL initialization is not checked.
        val clientIdIsConfigured = IntuneConfig.clientId().isNotBlank()
        call.resolve(JSObject().put("enabled", clientIdIsConfigured))
    }

    override fun load() {
        super.load()
        // Restores MSAL on startup from a config file that an earlier initiateMsalSignIn wrote.
        if (authConfig.hasConfigFile()) {
            app.logger().info("Existing auth_config.json found at startup. Initializing MSAL automatically.")
            sessionManager.initialize(
                authConfig.configFile(),
            ) { initializeSuccess ->
                if (initializeSuccess) {
                    app.logger().info("MSAL initialized successfully from existing config.")
                } else {
                    app.logger().error("MSAL initialization failed from existing config.")
                    // Deleting the failing config means the next load skips initialization until
                    // sign-in writes a new one.
                    authConfig.deleteConfigFile()
                }
            }
        } else {
            app.logger().info("No existing auth_config.json found at startup.")
        }
    }

    @PluginMethod
    fun notifySignOutPerformed(call: PluginCall) {
        // Rejects when the session manager has no MSAL application yet.
        if (sessionManager.msalApplication() ==
            null
        ) {
            call.reject("MSAL app not initialized")
            return
        }

        // The call resolves before signOut runs, so JavaScript is not told whether sign-out itself
        // succeeds.
        call.resolve()
        app.logger().info("App Sign out performed. Signing out from MSAL.")
        sessionManager.signOut()
    }

    @PluginMethod
    @Throws(IOException::class, JSONException::class)
    fun initiateMsalSignIn(call: PluginCall) {
        val clientId: String? = call.getString("clientId")
        // The tenantId argument is used as the authority in the generated config.
        val aadAuthority: String? = call.getString("tenantId")

        if (clientId.isNullOrBlank() ||
            aadAuthority.isNullOrBlank()
        ) {
            call.reject("clientId and tenantId are required")
            return
        }

        // Each call writes a config from the given ids before initializing with it.
        sessionManager.initialize(
            configFile = authConfig.createConfigFile(clientId = clientId, aadAuthority = aadAuthority),
            shouldRestartCheckOnError = true,
        ) { initializeSuccess ->
            if (initializeSuccess) {
                app.logger().info("MSAL initialized successfully. Proceeding with sign-in.")
                // Resolution only confirms initialization. The token or failure of the sign-in
                // that follows arrives through the onSignInSuccessful, onSignInCancelled or
                // onSignInError events.
                call.resolve()

                when (
                    val accountToUse = sessionManager.currentAccount()
                ) {
                    null -> interactiveSignIn()
                    else -> acquireTokenSilently(accountToUse)
                }
            } else {
                app.logger().error("MSAL initialization failed.")
                call.reject("MSAL initialization failed")
            }
        }
    }

    /**
     * Both cancel and error fall back to interactive sign-in, so a failed silent attempt still
     * ends in one of the interactive flow's listener events.
     */
    private fun acquireTokenSilently(account: IAccount) {
        val authCallback =
            createAuthCallback(
                onCancel = {
                    app.logger().info("Silent auth canceled by user. Attempting interactive sign-in.")
                    interactiveSignIn()
                },
                onError = {
                    app.logger().error("Silent auth failed. Attempting interactive sign-in.")
                    interactiveSignIn()
                },
            )
        sessionManager.acquireTokenSilently(account, authCallback)
    }

    private fun interactiveSignIn() {
        val authCallback =
            createAuthCallback(
                onCancel = {
                    app.logger().info("Interactive auth canceled by user.")
                    val ret = JSObject().put("cancelled", true)
                    notifyListeners("onSignInCancelled", ret)
                },
                onError = { errorMessage ->
                    app.logger().error("Interactive auth failed.")
                    val ret = JSObject().put("message", errorMessage)
                    notifyListeners("onSignInError", ret)
                },
            )
        // Needs the current activity to show the prompt. Outcomes go only to listeners because the
        // originating call has already been resolved.
        sessionManager.acquireTokenInteractively(activity, authCallback)
    }

    /**
     * Both flows share this success path: the account is stored in the session before
     * onSignInSuccessful carries the access token. shouldVerifyUid is read when the callback is
     * built, not when it fires.
     */
    private fun createAuthCallback(
        onCancel: () -> Unit,
        onError: (String) -> Unit,
    ) = AuthCallback(
        logger = this.app.logger(),
        shouldVerifyUid = sessionManager.shouldVerifyUid(),
        onSuccess = { (account, accessToken) ->
            sessionManager.storeAccount(account)
            val ret = JSObject().put("accessToken", accessToken)
            notifyListeners("onSignInSuccessful", ret)
        },
        onCancel = onCancel,
        onError = onError,
    )

    private companion object {
        const val MNG_STATE_TAG = "MANAGEMENT_STATE"
        // Wait before the single re-detection in getManagementState.
        const val MANAGEMENT_STATE_RETRY_DELAY_MS = 2000L
    }
}
