// Stand-in for the Parse Android SDK (push backend), which no registry here serves.
package com.parse

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.UUID

/**
 * This device's installation, kept in the app's private storage: a generated id, the subscribed
 * channels and the push token.
 */
class ParseInstallation private constructor(private val store: SharedPreferences) {

    /**
     * Generated and stored on first use, then the same for as long as the app's data stays.
     */
    val installationId: String
        @Synchronized get() = store.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { store.edit().putString(KEY_ID, it).commit() }

    /**
     * The stored list, or null when none has been stored under [key].
     */
    fun getList(key: String): List<String>? {
        val array = JSONArray(store.getString(key, null) ?: return null)
        return List(array.length()) { array.getString(it) }
    }

    fun getString(key: String): String? = store.getString(key, null)

    internal fun saveList(key: String, value: List<String>) =
        save(store.edit().putString(key, JSONArray(value).toString()))

    internal fun saveString(key: String, value: String) = save(store.edit().putString(key, value))

    private fun save(editor: SharedPreferences.Editor) {
        if (!editor.commit()) throw ParseException("Saving the installation failed")
    }

    companion object {
        private const val FILE = "com.parse.installation"
        private const val KEY_ID = "installationId"

        @JvmStatic
        fun getCurrentInstallation(): ParseInstallation =
            ParseInstallation(Parse.context().getSharedPreferences(FILE, Context.MODE_PRIVATE))
    }
}
