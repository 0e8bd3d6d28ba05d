package com.fendator.capacitor.plugin.podcast

import android.view.View
import example.BridgeHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class FendatorPodcastTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/a.wav") {
                val size = 80000 // 5 s of 8 kHz 16-bit mono PCM
                val b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
                    .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
                    .putShort(2).putShort(16).put("data".toByteArray()).putInt(size)
                MockResponse().setBody(Buffer().write(b.array()))
            } else MockResponse().setResponseCode(404)
        }
    }
    private val url = server.url("/a.wav").toString()
    private val host = BridgeHost.start()

    init { // the audio device takes PCM in real time
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> Thread.sleep(data.size / 16L) }
    }

    private fun until(check: () -> Boolean) {
        repeat(200) { if (check()) return; Thread.sleep(20); host.idle(100) }
        throw AssertionError("timed out")
    }

    private fun listen(plugin: String, event: String) = host.call("$plugin.addListener", """{"eventName":"$event"}""").results
    private fun status() = host.call("FendatorPodcast.getStatus").data
    private fun play(extra: String = "") = host.call("FendatorPodcast.play", """{"url":"$url","title":"Ep.wav"$extra}""")

    @Test
    fun playPauseSeekStatusStop() {
        val started = listen("FendatorPodcast", "podcastPlaybackStarted")
        val updated = listen("FendatorPodcast", "podcastPlaybackUpdated")
        val paused = listen("FendatorPodcast", "podcastPlaybackPaused")
        assertEquals("podcast url is empty", host.call("FendatorPodcast.play").error)
        val bad = host.call("FendatorPodcast.play", """{"url":"${server.url("/none.wav")}"}""")
        until { bad.results.isNotEmpty() }
        assertEquals("stopped", status().getString("state"))

        val p = play()
        until { p.results.isNotEmpty() && updated.any { it.getLong("position") > 0 && it.getString("state") == "playing" } }
        assertEquals(null, p.error)
        assertEquals(url, started.single().getString("source"))
        host.call("FendatorPodcast.pause")
        until { paused.isNotEmpty() }
        assertTrue(paused.single().getLong("position") > 0)
        val count = updated.size
        host.idle(500)
        assertEquals(count, updated.size) // no repeated states while paused
        assertEquals("paused", status().getString("state"))

        assertEquals("Position is required", host.call("FendatorPodcast.setPosition").error)
        assertEquals("Delta is required", host.call("FendatorPodcast.updatePosition", """{"delta":"x"}""").error)
        host.call("FendatorPodcast.setPosition", """{"position":1000}""")
        host.call("FendatorPodcast.updatePosition", """{"delta":500}""")
        until { status().getLong("position") == 1500L }
        assertEquals(5000L, status().getLong("duration"))

        play() // resumes where it was
        until { started.size == 2 }
        assertTrue(started[1].getLong("position") >= 1500)
        host.call("FendatorPodcast.stop")
        until { updated.last().getString("state") == "stopped" }
        assertEquals(1, paused.size) // stopping goes back to 0 first: no paused event
        assertEquals("", status().getString("source"))
    }

    @Test
    fun playerShowsOnlyWithDisplayUI() {
        fun find(text: String) = ArrayList<View>().also {
            host.activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION or View.FIND_VIEWS_WITH_TEXT)
        }.firstOrNull { it.isShown }
        until { play(""","subtitle":"Sub"""").results.isNotEmpty() && find("Pause") != null }
        assertTrue(find("Ep") != null && find("Sub") != null)
        find("Pause")!!.performClick()
        until { status().getString("state") == "paused" }
        find("Play")!!.performClick()
        until { status().getString("state") == "playing" }
        find("Close")!!.performClick()
        until { status().getString("state") == "stopped" && find("Close") == null }
        val hidden = play(""","displayUI":false""")
        until { hidden.results.isNotEmpty() }
        assertEquals(null, find("Close"))
    }

    @Test
    fun analyticsWaitUntilWebAppIsReady() {
        val activity = listen("FendatorAnalytics", "analyticsTrackActivity")
        val simple = listen("FendatorAnalytics", "analyticsTrackSimpleEvent")
        val p = play(""","analyticsContentType":"episode","analyticsScope":"home"""")
        until { p.results.isNotEmpty() && status().getLong("position") > 0 }
        host.call("FendatorPodcast.pause")
        host.call("FendatorPodcast.stop")
        host.idle(500)
        assertTrue(activity.isEmpty() && simple.isEmpty())
        host.call("FendatorAnalytics.notifyReadyForMessages")
        assertEquals("Ep|episode|home", activity.single().let { "${it.getString("title")}|${it.getString("contentType")}|${it.getString("scope")}" })
        assertEquals(listOf("pause|home", "stop|home"), simple.map { "${it.getString("name")}|${it.getString("scope")}" })
    }
}
