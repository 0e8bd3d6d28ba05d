package preferences

import android.content.Context
import redirection.RedirectionHandlingPreferenceStore

/**
 * Whether redirects back from the login tab are handled the current way, through the plugin's own intent handling.
 */
interface RedirectionHandlingPreferences {
    fun isEnabled(): Boolean
}

object RedirectionHandlingPreferencesProvider {
    fun create(context: Context): RedirectionHandlingPreferences = RedirectionHandlingPreferenceStore.from(context)
}
