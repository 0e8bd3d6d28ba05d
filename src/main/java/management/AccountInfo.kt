package management

/**
 * The signed-in account as app management knows it.
 */
data class AccountInfo(val upn: String, val accountId: String)
