package permission

import app.permission.PermissionRequester

/**
 * A [PermissionRequester] for the permission to post notifications.
 */
interface NotificationPermissionRequester : PermissionRequester
