package dispatch

import core.LogComponent
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Sends the log component's lines to the endpoint from a background thread, once a second. */
class Logger(private val component: LogComponent) {

    fun start() {
        Executors.newSingleThreadScheduledExecutor { Thread(it, "log-dispatcher").apply { isDaemon = true } }
            .scheduleWithFixedDelay({ component.send() }, 0, INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private companion object {
        const val INTERVAL_MS = 1000L
    }
}
