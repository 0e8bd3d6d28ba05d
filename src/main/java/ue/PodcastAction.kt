package ue

import com.fendator.capacitor.plugin.podcast.Podcast

/** What the podcast player is asked to do; positions are milliseconds. */
sealed interface PodcastAction

/** Plays [podcast] (resuming it when it is the loaded one); [callback] gets the load's outcome. */
class LoadAction(
    val podcast: Podcast,
    val displayUI: Boolean,
    val callback: (Result<Unit>) -> Unit,
) : PodcastAction

object PauseAction : PodcastAction

/** Pauses and goes back to the start of the podcast. */
object ResetAction : PodcastAction

/** Stops the player and forgets the podcast, so the source becomes inactive. */
object StopAction : PodcastAction

class SeekAction(val position: Int) : PodcastAction

class SeekByAction(val delta: Int) : PodcastAction
