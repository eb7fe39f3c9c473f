/*
 * Checks notifications through Robolectric's shadow NotificationManager, against a running server.
 * One test only starts the app and reads the permission request the activity made. The other
 * grants the permission, has Bob invite and then message Alice, and follows the posted
 * notifications by their text extra. A tap is simulated by handing the notification's saved
 * content intent to onNewIntent. A read marker set through Alice's own client must then take the
 * message out of the list.
 */
package de.taldevel.messenger.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithContentDescription
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications of new messages, the permission and opening a room from one. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : MessengerTest() {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val manager = application.getSystemService(NotificationManager::class.java)

    /**
     * Maps each posted notification to its main text. The checks only test membership, so order
     * and repeats do not matter.
     */
    private fun texts() = shadowOf(manager).allNotifications.map { it.extras.getString(NotificationCompat.EXTRA_TEXT) }

    @Test
    fun asksForThePermission() {
        // No login is needed: the request has been made by the time a profile is open.
        start()
        scenario!!.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            assertEquals(0xBEEF, request.requestCode)
        }
    }

    @Test
    fun notifiesInvitesAndMessagesUntilReadAndOpensTheRoom() {
        // Granted before startup, so posting is allowed from the first event.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        register("bob")
        val messenger = startLoggedIn("alice")
        val alice = messenger.clients.value.values.single()
        val bob = apiOf("bob")
        val roomId = runBlocking { bob.rooms.createRoom(name = "Lunch", invite = setOf(alice.userId)).getOrThrow() }
        waitFor { "Invites you to the room" in texts() }
        // single() also asserts that the invite is the only notification so far.
        val channel = shadowOf(manager).allNotifications.single().channelId
        // The channel id embeds Alice's user id with the @ replaced by an underscore, which gives
        // each account a channel of its own.
        assertEquals("de.taldevel.tammy.push._alice:localhost", channel)
        val eventId = runBlocking {
            alice.api.rooms.joinRoom(roomId).getOrThrow()
            bob.rooms.sendMessageEvent(roomId, RoomMessageEventContent.Text("noon?")).getOrThrow()
        }
        waitFor { "noon?" in texts() }
        // tapping it opens the app on the room
        val tapped = shadowOf(shadowOf(manager).allNotifications.last { it.extras.getString(NotificationCompat.EXTRA_TEXT) == "noon?" }.contentIntent).savedIntent
        scenario!!.onActivity { it.onNewIntent(tapped) }
        // A Back button appears only once a room is open, which shows the intent led into the
        // room.
        waitFor { compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
        // read on this device, it leaves the shade
        runBlocking { alice.room.markAsRead(roomId, eventId) }
        // After the read marker, the wait ends only when no notification carries the text any
        // more.
        waitFor { "noon?" !in texts() }
    }
}
