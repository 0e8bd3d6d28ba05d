/*
 * Checks the podcast plugin against a MockWebServer that serves a short WAV file, a response with
 * a slow header and 404s for other paths. The class doc comment explains why a podcast plays to
 * its end at once. Each test calls play and then polls with until, which idles the host between
 * checks, because playback and its events happen asynchronously. Event lists from addListener keep
 * growing, so tests compare their sizes and last entries. The analytics test checks that podcast
 * analytics are held until the analytics plugin is ready.
 */
package com.fendator.capacitor.plugin.podcast

import android.view.View
import example.BridgeHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric's audio output takes PCM at once: a podcast plays to its end right away. */
@RunWith(RobolectricTestRunner::class)
class FendatorPodcastTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Only /a.wav plays; /slow.wav holds its headers for 2 seconds so that a later play
            // can replace it, and every other path gets a 404.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/a.wav") {
                val size = 80000 // 5 s of 8 kHz 16-bit mono PCM
                // A 44-byte WAV header followed by size zero bytes, so the audio is silence; the
                // 80000 bytes give the 5000 ms duration asserted below.
                val b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
                    .put("WAVEfmt ".toByteArray()).putInt(16).putInt(0x10001).putInt(8000).putInt(16000).putInt(0x100002)
                    .put("data".toByteArray()).putInt(size)
                MockResponse().setBody(Buffer().write(b.array()))
            } else if (request.path == "/slow.wav") MockResponse().setHeadersDelay(2, TimeUnit.SECONDS)
            else MockResponse().setResponseCode(404)
        }
    }
    private val url = server.url("/a.wav").toString()
    /**
     * Each test gets a fresh host, because JUnit makes a new instance of the class for every test.
     */
    private val host = BridgeHost.start()

    private fun until(check: () -> Boolean) {
        // Polls up to 200 times, each time sleeping 20 ms and advancing the host by 100 ms, and
        // fails with "timed out" if the check never holds.
        repeat(200) { if (check()) return; Thread.sleep(20); host.idle(100) }
        throw AssertionError("timed out")
    }

    /**
     * Returns the reply's live results list, which fills as events arrive.
     */
    private fun listen(event: String, plugin: String = "FendatorPodcast") =
        host.call("$plugin.addListener", """{"eventName":"$event"}""").results
    private fun status() = host.call("FendatorPodcast.getStatus").data
    /**
     * Plays the served WAV with the title "Ep.wav" plus any extra options, and waits for the
     * reply.
     */
    private fun play(extra: String = "") =
        host.call("FendatorPodcast.play", """{"url":"$url","title":"Ep.wav"$extra}""").also { p -> until { p.results.any() } }

    @Test
    fun playPauseSeekStatusStop() {
        val started = listen("podcastPlaybackStarted")
        val updated = listen("podcastPlaybackUpdated")
        val paused = listen("podcastPlaybackPaused")
        assertEquals("podcast url is empty", host.call("FendatorPodcast.play").error)
        val bad = host.call("FendatorPodcast.play", """{"url":"${server.url("/none.wav")}"}""")
        until { bad.results.any() }
        // A 404 rejects play and produces no started or paused event, only the stopped state.
        assertTrue(bad.error != null && updated.all { it.getString("state") == "stopped" }) // blank source: no other event

        val replaced = host.call("FendatorPodcast.play", """{"url":"${server.url("/slow.wav")}"}""")
        assertEquals(null, play().error)
        // Starting a new podcast rejects the play still waiting on the slow one.
        assertEquals("Replaced by another podcast", replaced.error)
        until { paused.any() } // the end of the podcast pauses it
        assertEquals("$url playing", started.single().let { "${it.getString("source")} ${it.getString("state")}" })
        // the end, or past it by up to a step of the test's clock, as ExoPlayer ends at its first look past the end
        assertTrue(paused.single().getLong("position") >= 5000L)
        host.call("FendatorPodcast.pause")
        val count = updated.size
        host.idle(500)
        // Pausing an already paused podcast sends no update.
        assertEquals(count, updated.size) // same state: no event
        assertEquals("paused", status().getString("state"))

        assertEquals("Position is required", host.call("FendatorPodcast.setPosition").error)
        // A delta that is not a number counts as missing.
        assertEquals("Delta is required", host.call("FendatorPodcast.updatePosition", """{"delta":"x"}""").error)
        host.call("FendatorPodcast.setPosition", """{"position":1000}""")
        host.call("FendatorPodcast.updatePosition", """{"delta":500}""")
        // The delta is added to the set position: 1000 plus 500 gives 1500.
        until { status().getLong("position") == 1500L }
        assertEquals(5000L, status().getLong("duration"))

        play() // resumes where it was
        until { paused.size == 2 }
        // play of the same url continues from 1500 instead of starting over.
        assertTrue(started[1].getLong("position") >= 1500)
        host.call("FendatorPodcast.stop")
        until { updated.last().getString("state") == "stopped" }
        // After stop the source is empty, so the string ends with a space after "stopped".
        assertEquals("stopped ", status().let { "${it.getString("state")} ${it.getString("source")}" })
    }

    @Test
    fun playerShowsOnlyWithDisplayUI() {
        // Returns the first shown view whose text or content description matches, so hidden views
        // do not count.
        fun find(text: String) = ArrayList<View>().also {
            host.activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION or View.FIND_VIEWS_WITH_TEXT)
        }.firstOrNull { it.isShown }
        val started = listen("podcastPlaybackStarted")
        play(""","subtitle":"Sub"""")
        // Once the podcast has ended, the player shows its Play button.
        until { find("Play") != null }
        assertTrue(find("Ep") != null && find("Sub") != null)
        find("Play")!!.performClick()
        // Play in the player starts playback again, which gives a second started event.
        until { started.size == 2 }
        find("Close")!!.performClick()
        // Close stops the podcast and hides the player.
        until { status().getString("state") == "stopped" && find("Close") == null }
        play(""","displayUI":false""")
        host.idle(500)
        // With displayUI false no player is shown.
        assertNull(find("Close"))
    }

    @Test
    fun analyticsWaitUntilWebAppIsReady() {
        val activity = listen("analyticsTrackActivity", "FendatorAnalytics")
        val simple = listen("analyticsTrackSimpleEvent", "FendatorAnalytics")
        play(""","analyticsContentType":"episode","analyticsScope":"home"""")
        host.call("FendatorPodcast.pause")
        host.call("FendatorPodcast.stop")
        host.idle(500)
        // Nothing is sent before the analytics plugin reports it is ready.
        assertTrue(activity.isEmpty() && simple.isEmpty())
        host.call("FendatorAnalytics.notifyReadyForMessages")
        val a = activity.single()
        // The activity event reports the title "Ep.wav" as "Ep", with the content type and scope
        // given to play.
        assertEquals("Ep episode home", "${a.getString("title")} ${a.getString("contentType")} ${a.getString("scope")}")
        // Pause and stop each become a simple event in the order they happened, with the same
        // scope.
        assertEquals(listOf("pause home", "stop home"), simple.map { "${it.getString("name")} ${it.getString("scope")}" })
    }
}
