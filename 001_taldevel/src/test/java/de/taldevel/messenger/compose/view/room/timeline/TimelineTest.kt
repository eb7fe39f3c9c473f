/*
 * Tests the open room timeline: Alice sends, edits, deletes, reacts and replies in the app, while
 * Bob, on a bare API client, supplies messages, read markers, typing and state changes, and
 * reports what the server holds. openGarden sets the shared alice, bob, bobId and roomId fields
 * and must run before bobSees, send or ephemeral use them. Most tests act in the UI and then wait
 * for both the screen and the server view, so a change counts only once it has been synced. Two
 * tests start a full client for Bob instead, for encryption and cross-signing.
 */
package de.taldevel.messenger.compose.view.room.timeline

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ApplicationProvider
import de.taldevel.messenger.android.MessengerTest
import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.setBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.room.RoomService
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.UnknownEventContent
import net.alvetra.trixnity.core.model.events.m.DirectEventContent
import net.alvetra.trixnity.core.model.events.m.ReactionEventContent
import net.alvetra.trixnity.core.model.events.m.RelatesTo
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent.MegolmEncryptedEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.NameEventContent
import net.alvetra.trixnity.core.model.events.m.room.RedactionEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent.Text
import net.alvetra.trixnity.core.model.events.m.room.Membership
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An open room: Alice in the app, Bob on another client with her in the room "Garden". */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class TimelineTest : MessengerTest() {
    private lateinit var alice: MatrixClient
    private lateinit var bob: MatrixClientServerApiClientImpl
    private var bobId = UserId("")
    private var roomId = RoomId("")

    /** Alice logs in, Bob makes the room and says [before] (from oldest), Alice opens it from the room list. */
    private fun openGarden(vararg before: String, beforeJoin: (MatrixMessenger) -> Unit = {}) {
        val messenger = startLoggedIn("alice")
        alice = messenger.clients.value.values.single()
        val registered = (register("bob") as UIA.Success).value
        bobId = registered.userId
        // Bob's API client uses the access token from registration, so its requests act as Bob.
        bob = api().apply { baseClient.accessToken.value = registered.accessToken }
        runBlocking {
            // Setting the display name first makes the timeline and mention suggestions show
            // "Bob".
            bob.users.setDisplayName(bobId, "Bob").getOrThrow()
            roomId = bob.rooms.createRoom(name = "Garden", invite = setOf(alice.userId)).getOrThrow()
            before.forEach { bob.rooms.sendMessageEvent(roomId, Text(it)).getOrThrow() }
        }
        // Runs the test's hook before Alice joins.
        beforeJoin(messenger)
        runBlocking { alice.api.rooms.joinRoom(roomId).getOrThrow() }
        // the row opens the room once it is no longer an invite
        waitFor { alice.room.rooms.value[roomId]?.membership == Membership.JOIN }
        waitForText("Garden")
        compose.onNodeWithText("Garden").performClick()
        waitFor { exists(hasSetTextAction()) }
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** The room's events as the server gives them to Bob. */
    private fun bobSees(): List<ClientEvent> = runBlocking {
        // Each call is a new sync for Bob and returns the room's timeline events, or an empty list
        // when the room or timeline is missing.
        bob.sync.sync(null, 0, null).getOrThrow().rooms?.join?.get(roomId)?.timeline?.events.orEmpty()
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        // once Alice's sync has it, the message shows as the event and no longer as the outbox's
        val synced = { runBlocking { alice.room.getTimeline(roomId).first() }.any { (it.content?.getOrNull() as? Text)?.body == text } }
        // Requiring exactly one node with the text rules out a moment where the outbox copy and
        // the synced event show side by side.
        waitFor { synced() && compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size == 1 }
    }

    private fun menu(message: String, action: String) {
        // A long press opens the message menu; waiting for the action text avoids clicking before
        // the menu has appeared.
        compose.onNodeWithText(message).performTouchInput { longClick() }
        waitForText(action)
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun messagesOfOthersShowWithTheRoom() {
        openGarden("Hello Alice")
        waitForText("Hello Alice")
        // The sender shows under the display name set in openGarden.
        assertTrue(exists(hasText("Bob")))
        runBlocking { bob.rooms.sendMessageEvent(roomId, Text("Still there?")).getOrThrow() }
        waitForText("Still there?")
    }

    @Test
    fun sendTextMessage() {
        openGarden()
        send("Hi Bob")
        waitForText("Hi Bob")
        // Shift+Enter puts a newline in place of the selection, made forwards or backwards, with the cursor behind it
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("abcd")
        field.performTextInputSelection(TextRange(1, 3))
        field.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        // "abcd" with "bc" selected (1 to 3) becomes "a\nd", and the cursor sits at 2, just after
        // the newline.
        field.assert(hasText("a\nd")).assert(SemanticsMatcher.expectValue(SemanticsProperties.TextSelectionRange, TextRange(2)))
        // A backward selection from 2 to 0 covers "a\n", and replacing it leaves "\nd".
        field.performTextInputSelection(TextRange(2, 0))
        field.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        field.assert(hasText("\nd"))
    }

    @Test
    fun editOwnMessage() {
        openGarden()
        send("Hi Bob")
        menu("Hi Bob", "Edit")
        compose.onNode(hasSetTextAction()).performTextReplacement("Hi Bob!")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("Hi Bob!")
        waitForText("edited")
        waitFor {
            // Bob's copy must hold a REPLACE relation whose newContent is the edited text.
            bobSees().any { (it.content as? Text)?.let { c -> c.relatesTo?.relationType == RelatesTo.REPLACE && c.newContent == Text("Hi Bob!") } == true }
        }
    }

    @Test
    fun deleteOwnMessage() {
        openGarden()
        send("Oops")
        menu("Oops", "Delete")
        waitForText("Message deleted")
        // Deleting is expected to send a redaction that Bob can see.
        waitFor { bobSees().any { it.content is RedactionEventContent } }
    }

    @Test
    fun reactAndTakeBack() {
        openGarden("Lunch?")
        waitForText("Lunch?")
        menu("Lunch?", "Add reaction")
        // The emoji offered by the reaction picker is picked, after which its chip shows the emoji
        // with count 1.
        waitForText("\uD83D\uDC4D")
        compose.onNodeWithText("\uD83D\uDC4D").performClick()
        waitForText("\uD83D\uDC4D 1")
        // Bob's view holds a reaction event whose key is that emoji.
        assertTrue(bobSees().any { (it.content as? ReactionEventContent)?.relatesTo?.key == "\uD83D\uDC4D" })
        compose.onNodeWithText("\uD83D\uDC4D 1").performClick()
        // Clicking one's own reaction chip again takes the reaction back, so the chip with count 1
        // disappears.
        waitFor { !exists(hasText("\uD83D\uDC4D 1")) }
    }

    @Test
    fun replyToMessage() {
        openGarden("Lunch?")
        waitForText("Lunch?")
        menu("Lunch?", "Reply")
        // The reply preview shows the quoted message, so "Lunch?" appears twice while the reply is
        // being written.
        waitFor { compose.onAllNodes(hasText("Lunch?")).fetchSemanticsNodes().size == 2 }
        send("Sure")
        val question = bobSees().first { (it.content as? Text)?.body == "Lunch?" }
        // The reply relation of "Sure" must point at the event ID of "Lunch?" as Bob sees it.
        assertEquals(question.id, bobSees().mapNotNull { (it.content as? Text)?.takeIf { c -> c.body == "Sure" } }.single().relatesTo?.replyTo?.eventId)
    }

    @Test
    fun mentionAndEmoji() {
        openGarden()
        compose.onNode(hasSetTextAction()).performTextInput("Hey @bo")
        // Typing "@bo" offers Bob as a suggestion; picking it replaces the partial name with
        // "Bob".
        waitForText("Bob")
        compose.onNodeWithText("Bob").performClick()
        compose.onNodeWithContentDescription("Emojis").performClick()
        waitForText("\uD83D\uDC4D")
        compose.onNodeWithText("\uD83D\uDC4D").performClick()
        compose.onNodeWithContentDescription("Send").performClick()
        // The body holds the plain name followed by the emoji, and the mentions field lists Bob's
        // user ID alone.
        waitFor { bobSees().any { (it.content as? Text)?.run { body == "Hey Bob \uD83D\uDC4D" && mentions?.userIds == setOf(bobId) } == true } }
    }

    @Test
    fun messagesBeforeTheJoinLoadWhenTheJoinComesAlone() {
        openGarden("Hello Alice") {
            // Alice's client syncs past the message while she is invited, so the join brings nothing to show
            runBlocking { alice.api.users.setAccountData(DirectEventContent(mapOf()), alice.userId).getOrThrow() }
            // The direct account data showing up in Alice's client shows that her sync has moved
            // past Bob's message.
            waitFor { RoomService.DIRECT in alice.room.globalAccountData.value }
        }
        waitForText("Hello Alice")
    }

    @Test
    fun loadOlderMessages() {
        // Sends "Old 1" to "Old 30", oldest first, so "Old 30" is the newest.
        openGarden(*Array(30) { "Old ${it + 1}" })
        waitForText("Old 30")
        waitFor {
            // Each swipe down scrolls toward older messages, and the wait repeats it until "Old 1"
            // has loaded.
            compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            exists(hasText("Old 1"))
        }
        // The "Newest messages" button jumps back to the bottom, where "Old 30" shows again.
        compose.onNodeWithContentDescription("Newest messages").performClick()
        waitForText("Old 30")
    }

    @Test
    fun otherKindsOfMessages() {
        // Builds raw message content from string fields, so msgtypes that have no typed class can
        // still be sent.
        fun raw(vararg pairs: Pair<String, String>) = UnknownEventContent(JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) }), "m.room.message")
        openGarden()
        runBlocking {
            listOf(
                RoomMessageEventContent.Notice("Bot says hi"), RoomMessageEventContent.Emote("waves"),
                raw("msgtype" to "m.location", "body" to "Park", "geo_uri" to "geo:52.5,13.4"),
                raw("msgtype" to "org.example.poll", "body" to "A poll"),
            ).forEach { bob.rooms.sendMessageEvent(roomId, it).getOrThrow() }
        }
        // The emote shows with the sender's name after "* ", the location shows both its body and
        // its geo URI, and the unknown msgtype falls back to its body.
        listOf("Bot says hi", "* Bob waves", "Park", "geo:52.5,13.4", "A poll").forEach { waitForText(it) }
    }

    @Test
    fun readMarkerAndTyping() {
        openGarden("Ping")
        // Waiting first for Alice's receipt on Ping ensures that the later Read mark comes from
        // the markers set on Pong.
        waitFor { bobSees().isNotEmpty() && hasReceipt() }
        // Bob types with a 30 000 ms timeout, which keeps the indicator up while the test checks
        // it.
        runBlocking { bob.rooms.setTyping(roomId, bobId, true, 30_000).getOrThrow() }
        waitForText("Bob is typing")
        send("Pong")
        // Sent is expected once the message is on the server, and Read only after Bob's read
        // markers point at Pong.
        waitFor { exists(hasContentDescription("Sent")) }
        val pong = bobSees().first { (it.content as? Text)?.body == "Pong" }
        runBlocking { bob.rooms.setReadMarkers(roomId, pong.id, pong.id).getOrThrow() }
        waitFor { exists(hasContentDescription("Read")) }
    }

    /** Alice's read receipt for Bob's message reached the server. */
    private fun hasReceipt() = ephemeral().any { it.type == "m.receipt" && alice.userId.full in it.content.toString() }

    /** The room's receipts and typing as the server gives them to [api]. */
    private fun ephemeral(api: MatrixClientServerApiClientImpl = bob) = runBlocking {
        // Like bobSees, but returns the ephemeral events, which hold receipts and typing.
        api.sync.sync(null, 0, null).getOrThrow().rooms?.join?.get(roomId)?.ephemeral?.events.orEmpty()
    }

    @Test
    fun privacySwitchesOffKeepReadAndTypingFromOthers() {
        openGarden { messenger ->
            val settings = messenger.di.get<MatrixMessengerSettingsHolder>()
            // Both privacy settings are turned off in the settings holder before Alice joins.
            runBlocking { listOf("sendReadReceipts", "sendTypingNotifications").forEach { settings.setBase(it, JsonPrimitive(false)) } }
        }
        // Typing in the field is what would otherwise send a typing notification.
        compose.onNode(hasSetTextAction()).performTextInput("Po")
        val pang = runBlocking { bob.rooms.sendMessageEvent(roomId, Text("Pang")).getOrThrow() }
        // Alice marks it read for herself alone, after her typing
        waitFor { pang.full in ephemeral(alice.api).toString() }
        // Bob's ephemeral events must carry nothing of Alice: neither a receipt he can see nor her
        // typing.
        assertFalse(ephemeral().any { alice.userId.full in it.content.toString() })
    }

    @Test
    fun stateChangesAsText() {
        openGarden()
        runBlocking {
            bob.rooms.sendStateEvent(roomId, NameEventContent("Orchard")).getOrThrow()
            bob.rooms.sendStateEvent(roomId, EncryptionEventContent()).getOrThrow()
        }
        // Each state change should render as a sentence that names Bob.
        waitForText("Bob named the room Orchard")
        waitForText("Bob turned on encryption")
    }

    @Test
    fun backClosesTheRoom() {
        openGarden()
        // The screen's Back button closes the room.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor { !exists(hasSetTextAction()) }
        // the row opens the room once it is no longer an invite
        waitFor { alice.room.rooms.value[roomId]?.membership == Membership.JOIN }
        waitForText("Garden")
        compose.onNodeWithText("Garden").performClick()
        waitFor { exists(hasSetTextAction()) }
        // The system back goes through the activity's dispatcher and must close the room as well.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { !exists(hasSetTextAction()) }
    }

    @Test
    fun copyText() {
        openGarden("Copy me")
        waitForText("Copy me")
        menu("Copy me", "Copy text")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        // Copying must put the message text into the first item of the primary clip.
        waitFor { clipboard!!.primaryClip?.getItemAt(0)?.text == "Copy me" }
    }

    @Test
    fun encryptedMessages() {
        openGarden()
        runBlocking { bob.rooms.sendStateEvent(roomId, EncryptionEventContent()).getOrThrow() }
        // A full client for Bob is needed here, because only it can encrypt the message with a
        // session.
        val bobsDevice = client("bob")
        waitFor { bobsDevice.room.rooms.value[roomId]?.encrypted == true }
        // Alice should decrypt this message and show its text.
        val eventId = runBlocking { bobsDevice.room.sendMessage(roomId, Text("Secret")).getOrThrow() }
        waitForText("Secret")
        // The session ID of Bob's real encrypted message.
        val session = (runBlocking { bob.rooms.getEvent(roomId, eventId).getOrThrow() }.content as MegolmEncryptedEventContent).sessionId
        runBlocking {
            bob.rooms.sendMessageEvent(roomId, MegolmEncryptedEventContent("broken", session, "another device")).getOrThrow()
            // One event reuses that session with ciphertext "broken", the other names a session
            // Alice has no key for; both failure texts are expected.
            bob.rooms.sendMessageEvent(roomId, MegolmEncryptedEventContent("later", "unknown session")).getOrThrow()
        }
        waitForText("This message could not be decrypted.")
        waitForText("Waiting for the keys to decrypt this message.")
    }

    @Test
    fun directRoomHeaderShowsTrust() {
        alice = startLoggedIn("alice").clients.value.values.single()
        register("bob")
        val bob = client("bob")
        runBlocking {
            // Both users set up cross-signing, so that Alice can later verify Bob.
            alice.verification.bootstrap().getOrThrow()
            bob.verification.bootstrap().getOrThrow()
            roomId = alice.api.rooms.createRoom(name = "Chat", invite = setOf(bob.userId), isDirect = true).getOrThrow()
            // Marks the room as direct in Alice's account data, which gives it the direct room
            // header.
            alice.api.users.setAccountData(DirectEventContent(mapOf(bob.userId to setOf(roomId))), alice.userId).getOrThrow()
            bob.api.rooms.joinRoom(roomId).getOrThrow()
            // Alice verifies Bob through cross-signing, which the header should show as "User
            // verified".
            alice.crossSigning.verifyUser(bob.userId).getOrThrow()
        }
        waitForText("Chat")
        compose.onNodeWithText("Chat").performClick()
        waitFor { exists(hasContentDescription("User verified")) }
    }
}
