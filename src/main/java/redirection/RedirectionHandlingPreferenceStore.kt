package redirection

import android.content.Context
import preferences.ContextPreferences
import preferences.Preferences
import preferences.RedirectionHandlingPreferences

/**
 * The two flags the web app sets through FendatorParse.revertToOldRedirectionHandling; a missing flag is false.
 */
class RedirectionHandlingPreferenceStore(private val preferences: Preferences) : RedirectionHandlingPreferences {

    fun setUseOldHandlingForPushNotifications(value: Boolean?) = preferences.putBoolean(KEY_PUSH, value == true)

    fun setUseOldHandlingForLoginTab(value: Boolean?) = preferences.putBoolean(KEY_LOGIN_TAB, value == true)

    fun useOldHandlingForPushNotifications(): Boolean = preferences.getBoolean(KEY_PUSH, false)

    /** Login tab redirects are handled the current way unless the old handling was asked for. */
    override fun isEnabled(): Boolean = !preferences.getBoolean(KEY_LOGIN_TAB, false)

    companion object {
        private const val KEY_PUSH = "useOldHandlingForPushNotifications"
        private const val KEY_LOGIN_TAB = "useOldHandlingForLoginTab"

        fun from(context: Context) = RedirectionHandlingPreferenceStore(ContextPreferences(context))
    }
}
