package app.lifecycle

/**
 * Tracks whether the app's activity is in the foreground, as reported by the push handling's
 * pause and resume callbacks.
 */
object AppLifecycleTracker {

    @Volatile
    var isInForeground: Boolean = false
        private set

    fun onAppPaused() {
        isInForeground = false
    }

    fun onAppResumed() {
        isInForeground = true
    }
}
