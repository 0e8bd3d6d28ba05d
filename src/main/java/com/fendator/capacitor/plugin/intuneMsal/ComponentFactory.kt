/*
 * Builds the MSAL and management components that the plugin uses, with a default implementation
 * that wires the concrete classes together. The plugin asks for an AuthConfig, then a
 * NotificationHandler and a SessionManager, and finally passes that SessionManager to
 * createManagementStateProvider, so account lookups read the same session. The dispatcher and
 * delayFunction defaults let an implementation change how work is scheduled and how long waits
 * last.
 */
package com.fendator.capacitor.plugin.intuneMsal

import android.content.Context
import kotlinx.coroutines.delay
import management.AccountInfo
import management.AccountStateProvider
import management.ManagementStateProvider
import msal.AuthConfig
import msal.Logger
import msal.NotificationHandler
import msal.SessionManager
import scope.PluginDispatcher

internal interface ComponentFactory {
    /**
     * Null unless overridden; the plugin passes this value straight to launchInScope.
     */
    val dispatcher: PluginDispatcher? get() = null
    /**
     * Defaults to coroutine delay; an override can shorten or skip the wait before management
     * state is re-detected.
     */
    val delayFunction: suspend (time: Long) -> Unit get() = { time -> delay(time) }
    fun createManagementStateProvider(sessionManager: SessionManager): ManagementStateProvider
    fun createAuthConfig(context: Context): AuthConfig

    fun createSessionManager(
        context: Context,
        logger: Logger,
        authConfig: AuthConfig,
        notificationHandler: NotificationHandler,
    ): SessionManager

    fun createNotificationHandler(logger: Logger): NotificationHandler

    companion object {
        val factory: ComponentFactory =
            object : ComponentFactory {
                // Returns null when the session has no current account, otherwise its username and
                // id.
                private fun accountInfo(sessionManager: SessionManager): AccountInfo? =
                    sessionManager.currentAccount()?.let { account ->
                        AccountInfo(
                            upn = account.username,
                            accountId = account.id,
                        )
                    }

                // The lambda calls accountInfo each time the provider asks, so it sees the account
                // current at that moment rather than at creation.
                override fun createManagementStateProvider(sessionManager: SessionManager): ManagementStateProvider =
                    AccountStateProvider(accountInfoProvider = { accountInfo(sessionManager) })

                override fun createSessionManager(
                    context: Context,
                    logger: Logger,
                    authConfig: AuthConfig,
                    notificationHandler: NotificationHandler,
                ) = SessionManager(context, logger, authConfig, notificationHandler)

                override fun createNotificationHandler(logger: Logger) = NotificationHandler(logger)

                override fun createAuthConfig(context: Context) = AuthConfig(context)
            }
    }
}
