package re

import com.fendator.capacitor.plugin.podcast.Podcast

/** Hands the podcast player's analytics, with the podcast's content type and scope, to the app's analytics. */
interface AnalyticsEventForwarder {
    /** The user started consuming [podcast]. */
    fun trackActivity(podcast: Podcast)

    /** A single event named [name] happened to [podcast]. */
    fun trackSimpleEvent(podcast: Podcast, name: String)
}
