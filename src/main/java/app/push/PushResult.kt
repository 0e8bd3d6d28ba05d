package app.push

/**
 * Each subclass corresponds to a possible outcome of subscribing to a channel [PushManager.subscribe]
 * and unsubscribing from a channel [PushManager.unsubscribe].
 */
sealed class PushResult {
    object Success : PushResult()
    /**
     * The message may be null when the exception gives none.
     */
    class Failure(val message: String?) : PushResult()
}
