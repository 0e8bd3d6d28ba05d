/*
 * Turns a podcast into a JSObject of its audio URL, title, analytics content type and scope, and
 * hands it to AnalyticsPresenter. Simple events also add their name under "name".
 */
package re

import com.fendator.capacitor.plugin.podcast.Podcast
import com.getcapacitor.JSObject
import tracking.AnalyticsPresenter

class DefaultAnalyticsEventForwarder(private val presenter: AnalyticsPresenter) : AnalyticsEventForwarder {
    override fun trackActivity(podcast: Podcast) {
        presenter.trackActivity(data(podcast))
    }

    override fun trackSimpleEvent(podcast: Podcast, name: String) {
        presenter.trackSimpleEvent(data(podcast).put("name", name))
    }

    /**
     * A new object is built for each call, so an event name never carries over to later events.
     */
    private fun data(podcast: Podcast) = JSObject()
        .put("url", podcast.audioUrl)
        .put("title", podcast.title)
        .put("contentType", podcast.analyticsContentType)
        .put("scope", podcast.analyticsScope)
}
