// Stand-in for the Intune MAM SDK (device management), which no registry here serves.
package com.microsoft.intune.mam.policy

/**
 * Enrollment of signed-in accounts with app management. No management service runs here, so a registered account
 * is not enrolled unless a test's own call ([setStatus]) says so.
 */
object MAMEnrollmentManager {
    enum class Result { ENROLLMENT_SUCCEEDED, COMPANY_PORTAL_REQUIRED }

    private val registered = mutableSetOf<String>()
    private val statuses = mutableMapOf<String, Result>()
    private var failure: RuntimeException? = null

    @JvmStatic
    fun registerAccountForMAM(upn: String, aadId: String, tenantId: String, authority: String) {
        registered += upn
        MAMNotificationReceiverRegistry.send(MAMEnrollmentNotification(upn, status(upn)))
    }

    @JvmStatic
    fun unregisterAccountForMAM(upn: String, aadId: String) {
        registered -= upn
    }

    /** The enrollment result of a registered account, null for one that is not registered. */
    @JvmStatic
    fun getRegisteredAccountStatus(upn: String, aadId: String): Result? {
        failure?.let { throw it }
        return if (upn in registered) status(upn) else null
    }

    /** Sets an account's enrollment result (null: not enrolled). */
    @JvmStatic
    fun setStatus(upn: String, result: Result?) {
        if (result == null) statuses -= upn else statuses[upn] = result
        if (upn in registered) MAMNotificationReceiverRegistry.send(MAMEnrollmentNotification(upn, status(upn)))
    }

    /** Makes status queries fail with [e] (null: answer again). */
    @JvmStatic
    fun failWith(e: RuntimeException?) {
        failure = e
    }

    private fun status(upn: String) = statuses[upn] ?: Result.COMPANY_PORTAL_REQUIRED
}

enum class MAMNotificationType { MAM_ENROLLMENT_RESULT }

interface MAMNotification {
    val type: MAMNotificationType
}

class MAMEnrollmentNotification(val upn: String, val enrollmentResult: MAMEnrollmentManager.Result) : MAMNotification {
    override val type = MAMNotificationType.MAM_ENROLLMENT_RESULT
}

fun interface MAMNotificationReceiver {
    fun onReceive(notification: MAMNotification): Boolean
}

object MAMNotificationReceiverRegistry {
    private val receivers = mutableListOf<Pair<MAMNotificationReceiver, MAMNotificationType>>()

    @JvmStatic
    fun registerReceiver(receiver: MAMNotificationReceiver, type: MAMNotificationType) {
        receivers += receiver to type
    }

    internal fun send(notification: MAMNotification) {
        receivers.filter { it.second == notification.type }.forEach { it.first.onReceive(notification) }
    }
}
