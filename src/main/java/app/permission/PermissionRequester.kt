package app.permission

/**
 * Checks for and asks the user for one runtime permission.
 */
interface PermissionRequester {
    fun hasPermission(): Boolean

    /**
     * Asks for the permission; the answer is not reported back.
     */
    fun requestPermission()
}
