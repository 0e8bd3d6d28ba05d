package af

import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.getcapacitor.Bridge
import tracking.AnalyticsPresenter

/** Finds the analytics presenter that the bridge's FendatorAnalytics plugin holds. */
class PresenterLocator private constructor(private val bridge: Bridge) {
    val presenter: AnalyticsPresenter
        get() = (bridge.getPlugin("FendatorAnalytics").instance as FendatorAnalytics).presenter

    companion object {
        fun from(bridge: Bridge) = PresenterLocator(bridge)
    }
}
