package push

/**
 * The plugin side's name for [app.push.NotificationDataForwarder].
 */
typealias PushForwarder = app.push.NotificationDataForwarder
