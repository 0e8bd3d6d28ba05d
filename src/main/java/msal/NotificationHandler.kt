/*
 * Only enrollment notifications are logged, with their result. Returning true reports every
 * notification as handled, including the types it ignores.
 */
package msal

import com.microsoft.intune.mam.policy.MAMEnrollmentNotification
import com.microsoft.intune.mam.policy.MAMNotification
import com.microsoft.intune.mam.policy.MAMNotificationReceiver

/**
 * Logs the app management notifications about the enrollment of signed-in accounts.
 */
class NotificationHandler(private val logger: Logger) : MAMNotificationReceiver {
    override fun onReceive(notification: MAMNotification): Boolean {
        if (notification is MAMEnrollmentNotification) {
            logger.info("MAM enrollment result: ${notification.enrollmentResult}")
        }
        return true
    }
}
