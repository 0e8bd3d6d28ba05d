package app.push

/**
 * Receives the data of a notification the user opened, as the JSON object string Parse stored in the
 * notification's intent.
 */
interface NotificationDataForwarder {
    fun forward(parseDataPayload: String)
}
