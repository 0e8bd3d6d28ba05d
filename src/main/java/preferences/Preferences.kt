package preferences

/**
 * Stored flags that outlive the process.
 */
interface Preferences {
    fun getBoolean(key: String, default: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)
}
