/*
 * Backs Preferences with the default SharedPreferences file. Writes use apply(), so they land in
 * memory at once and on disk in the background, with no result.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * [Preferences] kept in the app's default SharedPreferences file.
 */
class ContextPreferences(context: Context) : Preferences {

    @Suppress("DEPRECATION")
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }
}
