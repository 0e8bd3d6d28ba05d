/*
 * Checks the Parse push plugin: channel subscriptions, an installation id that survives a restart,
 * the notification permission request, and delivery of push intents to the web app. Push payloads
 * travel in the com.parse.Data extra as JSON, and a messagePushed event carries the fields of that
 * JSON. Delivery waits until notifyReadyForMessages has been called and the activity is resumed,
 * and while paused only the newest push is kept. The last test goes through the messaging service,
 * from a received message to a notification whose tap reaches the web app.
 */
package com.fendator.capacitor.plugin.parse

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.fendator.capacitor.MainActivity
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseInstallation
import example.BridgeHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorParseTest {

    /**
     * Builds a push intent whose payload is {"n": n}, so each delivery can be told apart by n.
     */
    private fun push(n: Int) = Intent().putExtra("com.parse.Data", """{"n":$n}""")

    /**
     * A call counts as successful only if it replied and the reply has no error.
     */
    private fun ok(r: BridgeHost.Reply) = assertTrue(r.results.isNotEmpty() && r.error == null)

    @Test
    fun channelsAreSubscribedListedAndUnsubscribed() {
        val host = BridgeHost.start()
        fun channels() = host.call("FendatorParse.subscribedChannels").data.getJSONArray("channels").toString()
        // Before anything is subscribed, the channel list is null and listing it fails.
        assertEquals("Listing Parse channels failed. SubscribedChannels list is null.",
            host.call("FendatorParse.subscribedChannels").error)
        ok(host.call("FendatorParse.subscribe", """{"channel":"news"}"""))
        ok(host.call("FendatorParse.subscribe", """{"channel":"sport"}"""))
        // Channels are listed in the order they were subscribed.
        assertEquals("""["news","sport"]""", channels())
        ok(host.call("FendatorParse.unsubscribe", """{"channel":"news"}"""))
        assertEquals("""["sport"]""", channels())
        assertEquals("`channel` not provided", host.call("FendatorParse.subscribe").error)
        assertEquals("`channel` not provided", host.call("FendatorParse.unsubscribe").error)
        // A name with a space or a leading digit is rejected, and the name is quoted in the
        // message.
        assertEquals("Invalid channel name: '1 x'", host.call("FendatorParse.subscribe", """{"channel":"1 x"}""").error)
    }

    @Test
    fun installationIdLastsAcrossRestartsAndBadgeCallsResolve() {
        val host = BridgeHost.start()
        val id = host.call("FendatorParse.installationInfo").data.getString("id")!!
        // The first activity is destroyed before a new host starts, and the id must not change
        // across that restart.
        host.controller.pause().stop().destroy()
        val again = BridgeHost.start()
        assertEquals(id, again.call("FendatorParse.installationInfo").data.getString("id"))
        listOf("setBadgeNumber", "getBadgeNumber", "getPushStatus").forEach { ok(again.call("FendatorParse.$it")) }
    }

    @Test
    fun registerForNotificationsAsksOnlyWithoutPermission() {
        val host = BridgeHost.start()
        ok(host.call("FendatorParse.registerForNotifications"))
        val asked = shadowOf(host.activity).lastRequestedPermission
        // Without the permission, registering asks for POST_NOTIFICATIONS.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ok(host.call("FendatorParse.registerForNotifications"))
        // Once the permission is granted, no new request is made, so the last request is still the
        // first one.
        assertSame(asked, shadowOf(host.activity).lastRequestedPermission)
    }

    @Test
    fun pushIntentWaitsUntilReadyAndResumed() {
        val host = BridgeHost.start(push(1))
        val events = host.call("FendatorParse.addListener", """{"eventName":"messagePushed"}""")
        // A deep link intent does not produce a push event.
        host.intent(Intent(Intent.ACTION_VIEW, Uri.parse("dustogo://x")))
        assertTrue(events.results.isEmpty())
        host.call("FendatorParse.notifyReadyForMessages")
        // The push from the launch intent is sent once the web app is ready.
        assertEquals(1, events.results.single().getInt("n"))
        host.lifecycle("pause")
        val plugin = host.bridge.getPlugin("FendatorParse").instance as FendatorParse
        plugin.handleNewIntent(push(2))
        // While paused, push 3 replaces push 2, so only the newest is sent on resume.
        plugin.handleNewIntent(push(3))
        assertEquals(1, events.results.size)
        host.lifecycle("resume")
        assertEquals(listOf(1, 3), events.results.map { it.getInt("n") })
        host.call("FendatorParse.revertToOldRedirectionHandling", """{"useOldHandlingForPushNotifications":true}""")
        // With the old handling, a push intent is handed over on the next resume and is not sent
        // again on later resumes.
        host.intent(push(4)) // handed over on the resume that follows the intent, once
        assertEquals(listOf(1, 3, 4), events.results.map { it.getInt("n") })
        host.lifecycle("pause")
        host.lifecycle("resume")
        assertEquals(3, events.results.size)
    }

    @Test
    fun messagingServiceNotificationTapReachesWebAppAndTokenIsStored() {
        val host = BridgeHost.start()
        val events = host.call("FendatorParse.addListener", """{"eventName":"messagePushed"}""")
        host.call("FendatorParse.notifyReadyForMessages")
        val service = Robolectric.buildService(FendatorMessagingService::class.java).create().get()
        // The data JSON is both the notification's content and the payload that a tap delivers.
        service.onMessageReceived(RemoteMessage(mapOf("data" to """{"alert":"Hi","n":7}""")))
        val manager = service.getSystemService(NotificationManager::class.java)
        // Reads the intent behind the notification's content PendingIntent.
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // Delivering that intent as a new intent to the activity sends the payload, n 7.
        host.intent(tap)
        assertEquals(7, events.results.single().getInt("n"))
        service.onNewToken("token-1")
        // A new FCM token is saved as deviceToken on the current Parse installation.
        assertEquals("token-1", ParseInstallation.getCurrentInstallation().getString("deviceToken"))
    }
}
