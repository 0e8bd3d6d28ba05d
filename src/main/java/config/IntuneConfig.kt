package config

import core.AppConfig

/**
 * Intune settings from the app's config.
 */
object IntuneConfig {
    /** The client id of the app's Intune registration; blank when MSAL sign-in is not set up. */
    fun clientId(): String = AppConfig.getIntuneClientId()
}
