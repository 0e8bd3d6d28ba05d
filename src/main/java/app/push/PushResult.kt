package app.push

/**
 * Each subclass corresponds to a possible outcome of subscribing to a channel {@link
 * PushManager#subscribe} and unsubscribing from a channel {@link
 * PushManager#unsubscribe}.
 */
sealed class PushResult {
    object Success : PushResult()
    /**
     * The message may be null when the exception gives none.
     */
    class Failure(val message: String?) : PushResult()
}
