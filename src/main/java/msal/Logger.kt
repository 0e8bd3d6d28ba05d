package msal

import core.LogComponent
import core.LogLevel
import com.getcapacitor.Logger as DeviceLog

/** Sign-in and management logging: each line goes to the device log and to the log component. */
class Logger(private val component: LogComponent) {

    fun info(message: String) {
        DeviceLog.info(TAG, message)
        component.log(message, LogLevel.INFO)
    }

    fun error(message: String) {
        DeviceLog.error(TAG, message, null)
        component.log(message, LogLevel.ERROR)
    }

    fun logException(message: String, e: Throwable) {
        DeviceLog.error(TAG, message, e)
        component.log("$message: $e", LogLevel.ERROR)
    }

    private companion object {
        val TAG = DeviceLog.tags("Msal")
    }
}
