package debug

import core.LogComponent
import core.LogLevel
import logging.Logger
import com.getcapacitor.Logger as DeviceLog

/**
 * The app's debug logger. Lines go to the device log and, when [DebugLogInitializer] has set
 * debug logging up, to the log component too.
 */
class DebugApi(private val component: LogComponent?) : Logger {

    override fun log(message: String, level: LogLevel) {
        when (level) {
            LogLevel.LOG -> DeviceLog.debug(TAG, message)
            LogLevel.INFO -> DeviceLog.info(TAG, message)
            LogLevel.WARN -> DeviceLog.warn(TAG, message)
            LogLevel.ERROR -> DeviceLog.error(TAG, message, null)
        }
        component?.log(message, level)
    }

    private companion object {
        val TAG = DeviceLog.tags("Debug")
    }
}
