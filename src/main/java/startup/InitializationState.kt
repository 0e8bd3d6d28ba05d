package startup

/**
 * Whether the push backend (Parse) has been initialised, and work that waits for it.
 */
object InitializationState {

    private var initialized = false
    private val waiting = mutableListOf<() -> Boolean>()

    @Synchronized
    fun isInitialized(): Boolean = initialized

    /**
     * Runs [action] once initialisation is done: at once if it already is, else when [markInitialized] is
     * called. The action returns true when its work is done; one that returns false waits for the next
     * [markInitialized].
     */
    fun doOnInitialized(action: () -> Boolean) {
        synchronized(this) {
            if (!initialized) {
                waiting += action
                return
            }
        }
        if (!action()) synchronized(this) { waiting += action }
    }

    /**
     * Records that initialisation is done and runs the actions waiting for it.
     */
    fun markInitialized() {
        val actions = synchronized(this) {
            initialized = true
            waiting.toList().also { waiting.clear() }
        }
        val unfinished = actions.filterNot { it() }
        synchronized(this) { waiting += unfinished }
    }
}
