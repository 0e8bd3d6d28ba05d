package management

/**
 * Whether the signed-in account is enrolled with app management.
 */
enum class ManagementState { MANAGED, UNMANAGED }
