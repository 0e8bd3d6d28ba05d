package tracking

import android.os.Handler
import android.os.Looper
import com.fendator.capacitor.plugin.FendatorPlugin
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject

/**
 * Queues analytics events and sends them to the web app through FendatorAnalytics once the web app
 * is ready for them ([scheduleQueue]); later events are sent as they come. Runs on the main thread.
 */
class AnalyticsPresenter(private val bridge: Bridge) {
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Pair<String, JSObject>>()
    private var ready = false

    fun trackActivity(data: JSObject) = enqueue(FendatorAnalytics.ANALYTICS_EVENT_ACTIVITY, data)

    fun trackSimpleEvent(data: JSObject) = enqueue(FendatorAnalytics.ANALYTICS_EVENT_SIMPLE, data)

    /** Marks the web app ready and plans sending the queued events. */
    fun scheduleQueue() {
        handler.post {
            ready = true
            flush()
        }
    }

    private fun enqueue(event: String, data: JSObject) {
        handler.post {
            queue.addLast(event to data)
            if (ready) flush()
        }
    }

    private fun flush() {
        val plugin = bridge.getPlugin("FendatorAnalytics").instance as FendatorPlugin
        while (queue.isNotEmpty()) {
            val (event, data) = queue.removeFirst()
            plugin.notifyListeners(event, data)
        }
    }
}
