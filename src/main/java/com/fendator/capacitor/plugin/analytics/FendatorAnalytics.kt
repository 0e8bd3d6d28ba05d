package com.fendator.capacitor.plugin.analytics

import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.FendatorPlugin
import tracking.AnalyticsPresenter

/**
 * configuration for native analytics tracking
 */

@CapacitorPlugin(name = "FendatorAnalytics", permissions = [])
class FendatorAnalytics : FendatorPlugin() {
    /**
     * Built on first use rather than at plugin construction, then reused.
     */
    val presenter: AnalyticsPresenter by lazy {
        AnalyticsPresenter(bridge)
    }

    /*
    Signal from the webapp that it is ready to receive analytics messages like url-screen tracking and simple
    events, resolve the call after the queue has been planned
     */
    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        // The queue is scheduled before resolving, so the web app's promise settles only after
        // scheduling was requested.
        presenter.scheduleQueue()
        call.resolve()
    }

    companion object {
        const val ANALYTICS_EVENT_ACTIVITY: String = "analyticsTrackActivity"
        const val ANALYTICS_EVENT_SIMPLE: String = "analyticsTrackSimpleEvent"
    }
}
