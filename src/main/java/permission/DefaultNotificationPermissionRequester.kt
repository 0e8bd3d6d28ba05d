package permission

/**
 * For Android versions before 13, where posting notifications needs no runtime permission: it is
 * always held, so there is nothing to ask.
 */
class DefaultNotificationPermissionRequester : NotificationPermissionRequester {

    override fun hasPermission(): Boolean = true

    override fun requestPermission() = Unit
}
