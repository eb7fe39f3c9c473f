/*
 * Drives the room-list pane end to end: each test registers users on the test homeserver, starts
 * the app logged in, acts on Compose nodes found by text or content description, and checks the
 * result both on screen and in room state read through another user's API client. The helpers
 * build those clients, wait for the list to appear, read member events out of room state, and test
 * whether a text has vanished. Every check runs inside waitFor, which idles the main looper first,
 * because sync results and view-model coroutines only land while it runs.
 */
package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.taldevel.messenger.android.MessengerTest
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.rooms.DirectoryVisibility
import net.alvetra.trixnity.clientserverapi.model.rooms.InitialStateEvent
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent
import net.alvetra.trixnity.core.model.events.m.room.MemberEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.NameEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The room-list pane from MessengerActivity, against the homeserver stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomListTest : MessengerTest() {
    /**
     * The membership helper matches state keys against these full ids, so they must equal the ids
     * the server gives the registered users.
     */
    private val alice = UserId("alice", "localhost")
    private val bob = UserId("bob", "localhost")

    /** Registers [name] and gives their API client, as another app of theirs would use it. */
    private fun user(name: String): MatrixClientServerApiClientImpl {
        // The cast assumes registration finishes after the single dummy stage that register
        // answers; if the server asked for a further stage, the cast throws and the test fails
        // there.
        val token = (register(name) as UIA.Success).value.accessToken
        return api().also { it.baseClient.accessToken.value = token }
    }

    /** Bob with a public room, so that the user directory finds him. */
    private fun bobInDirectory() = user("bob").also {
        runBlocking { it.rooms.createRoom(visibility = DirectoryVisibility.PUBLIC, name = "Bob's corner").getOrThrow() }
    }

    /** The app logged in with [names], once the room list shows. */
    private fun open(vararg names: String) = startLoggedIn(*names).also {
        // startLoggedIn only waits for the clients to exist; waiting for the New chat button also
        // makes sure the list pane is composed before a test clicks anything.
        waitFor { compose.onAllNodesWithContentDescription("New chat").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reads the client's local store, so it is null until sync has delivered a room of that name;
     * with duplicate names it returns the first one found.
     */
    private fun MatrixClient.roomNamed(name: String) = room.rooms.value.values.find { it.name == name }

    /**
     * Fetches the whole room state and picks the member event whose state key is the user's full
     * id; gives null when there is none or its content is not a member event.
     */
    private fun membership(api: MatrixClientServerApiClientImpl, roomId: RoomId, userId: UserId) = runBlocking {
        api.rooms.getState(roomId).getOrThrow().find { it.type == "m.room.member" && it.stateKey == userId.full }
            ?.content as? MemberEventContent
    }

    /** The room that opened goes back to the list. */
    private fun closeRoom() {
        // The Back button exists only once the room pane has opened, so clicking before this wait
        // could fail to find it.
        waitFor { compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Back").performClick()
    }

    /**
     * Matches whole texts only, unlike waitForText, which matches substrings, so a longer text
     * containing this one does not count as still shown.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun roomsOfOthersShowAndInvitesAreAcceptedOrRejected() {
        val bobApi = user("bob")
        val client = open("alice").clients.value.values.single()
        // The room is created after the app is open, so the invitation reaches the list through
        // the app's own sync.
        val garden = runBlocking { bobApi.rooms.createRoom(name = "Garden", invite = setOf(alice)).getOrThrow() }
        waitForText("Garden")
        waitForText("Invitation")
        compose.onNodeWithText("Accept").performClick()
        waitFor { client.roomNamed("Garden")?.membership == Membership.JOIN }
        // Checks on the server, through Bob's view, that Accept really joined Alice and did not
        // only change the screen.
        assertEquals(Membership.JOIN, membership(bobApi, garden, alice)?.membership)
        runBlocking { bobApi.rooms.sendMessageEvent(garden, RoomMessageEventContent.Text("Hello Alice")).getOrThrow() }
        waitForText("Hello Alice")
        compose.onNodeWithText("Garden").performClick()
        // The list has to show again before the next invitation's Reject button can be found.
        closeRoom()

        val cellar = runBlocking { bobApi.rooms.createRoom(name = "Cellar", invite = setOf(alice)).getOrThrow() }
        waitForText("Cellar")
        compose.onNodeWithText("Reject").performClick()
        waitFor { gone("Cellar") }
        // A rejected invitation appears on the server as a LEAVE membership.
        assertEquals(Membership.LEAVE, membership(bobApi, cellar, alice)?.membership)
    }

    @Test
    fun roomWithANewMessageComesFirst() {
        val client = open("alice").clients.value.values.single()
        // Waiting for each name before creating the next keeps the creation order fixed: Amber
        // oldest, Cedar newest.
        val rooms = listOf("Amber", "Birch", "Cedar").map { name ->
            runBlocking { client.api.rooms.createRoom(name = name).getOrThrow() }.also { waitForText(name) }
        }
        runBlocking { client.api.rooms.sendMessageEvent(rooms[1], RoomMessageEventContent.Text("Hi")).getOrThrow() }
        fun top(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
        // A smaller top is higher on screen; the message lifts Birch first, and the remaining
        // rooms keep newest first, so Cedar comes before Amber.
        waitFor { top("Birch") < top("Cedar") && top("Cedar") < top("Amber") }
    }

    @Test
    fun archivedRoomIsForgotten() {
        val bobApi = user("bob")
        val client = open("alice").clients.value.values.single()
        val roomId = runBlocking { bobApi.rooms.createRoom(name = "Old Times", invite = setOf(alice)).getOrThrow() }
        runBlocking { client.api.rooms.joinRoom(roomId).getOrThrow() }
        waitFor { client.roomNamed("Old Times")?.membership == Membership.JOIN }
        // After the ban the room stays in the list as one Alice is no longer in, offering Forget.
        runBlocking { bobApi.rooms.banUser(roomId, alice).getOrThrow() }
        waitForText("You are no longer a member.")
        compose.onNodeWithText("Forget").performClick()
        // The first click only opens the confirmation; this second Forget is the dialog's button,
        // told apart by having a dialog ancestor.
        compose.onNode(hasText("Forget") and hasAnyAncestor(isDialog())).performClick()
        // Forgetting must remove the room both from the screen and from the client's store.
        waitFor { gone("Old Times") && client.roomNamed("Old Times") == null }
    }

    @Test
    fun newChatWithAUserOfTheDirectoryForTheChosenAccount() {
        val bobApi = bobInDirectory()
        // With two accounts logged in, New chat first asks which account to use; Alice's is picked
        // below.
        val client = open("alice", "carol").clients.value.getValue(alice)
        compose.onNodeWithContentDescription("New chat").performClick()
        waitForText("Select Account")
        compose.onNodeWithText(alice.full).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        waitForText(bob.full)
        compose.onNodeWithText(bob.full).performClick()
        // Picking Bob must create exactly one direct room for Alice; single fails the test if
        // there are more.
        waitFor { client.room.rooms.value.values.any { it.isDirect } }
        val roomId = client.room.rooms.value.values.single { it.isDirect }.roomId
        assertEquals(Membership.INVITE, membership(bobApi, roomId, bob)?.membership)
        // The invitation itself carries the direct flag, not only Alice's local record.
        assertEquals(true, membership(bobApi, roomId, bob)?.isDirect)
    }

    @Test
    fun newGroupWithNameMemberAndHistoryVisibility() {
        val bobApi = bobInDirectory()
        val client = open("alice").clients.value.values.single()
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNodeWithText("New group").performClick()
        compose.onNode(hasSetTextAction() and hasText("Group name")).performTextInput("Team")
        // The form is longer than the screen, so each node is scrolled into view before it is
        // clicked or typed into.
        compose.onNodeWithText("Members, since their invitation").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Search users")).performScrollTo().performTextInput("bob")
        waitForText(bob.full)
        compose.onNodeWithText(bob.full).performScrollTo().performClick()
        waitForText("Members")
        compose.onNodeWithText("Create group").performScrollTo().performClick()
        waitFor { client.roomNamed("Team") != null }
        val roomId = client.roomNamed("Team")!!.roomId
        val state = runBlocking { client.api.rooms.getState(roomId).getOrThrow() }
        assertEquals(
            HistoryVisibilityEventContent.HistoryVisibility.INVITED,
            (state.single { it.type == "m.room.history_visibility" }.content as HistoryVisibilityEventContent).historyVisibility,
        )
        // The group is created encrypted although the test never chooses encryption.
        assertTrue(state.any { it.type == "m.room.encryption" })
        assertEquals("Team", (state.single { it.type == "m.room.name" }.content as NameEventContent).name)
        assertEquals(Membership.INVITE, membership(bobApi, roomId, bob)?.membership)
    }

    @Test
    fun publicGroupsAreFoundJoinedOrKnockedOn() {
        val bobApi = user("bob")
        // Club uses the knock join rule, so it cannot be joined at once; the second half of the
        // test knocks instead.
        val (lounge, club) = runBlocking {
            bobApi.rooms.createRoom(visibility = DirectoryVisibility.PUBLIC, name = "Lounge").getOrThrow() to
                bobApi.rooms.createRoom(
                    visibility = DirectoryVisibility.PUBLIC, name = "Club",
                    initialState = listOf(InitialStateEvent(JoinRulesEventContent(JoinRulesEventContent.JoinRule.Knock))),
                ).getOrThrow()
        }
        open("alice")
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNodeWithText("Find Groups").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Lou")
        // Typing Lou must hide Club and keep Lounge, which shows the search filters by name.
        waitFor { gone("Club") && !gone("Lounge") }
        compose.onNodeWithText("Lounge").performClick()
        waitFor { membership(bobApi, lounge, alice)?.membership == Membership.JOIN }
        closeRoom()
        waitForText("Lounge")

        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNodeWithText("Find Groups").performClick()
        waitForText("Club")
        compose.onNodeWithText("Club").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Let me in")
        compose.onNodeWithText("Send request").performClick()
        waitFor { membership(bobApi, club, alice)?.membership == Membership.KNOCK }
        // The text typed into the dialog ends up as the reason of Alice's knock member event.
        assertEquals("Let me in", membership(bobApi, club, alice)?.reason)
        waitForText("Request to join sent")
    }

    @Test
    fun roomsAreFilteredByName() {
        val client = open("alice").clients.value.values.single()
        runBlocking { listOf("Alpha", "Beta").forEach { client.api.rooms.createRoom(name = it).getOrThrow() } }
        waitForText("Beta")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("alp")
        // Typing lowercase alp keeps Alpha while Beta disappears, so the filter ignores case.
        waitFor { gone("Beta") }
        compose.onNodeWithText("Alpha").assertExists()
    }

    @Test
    fun headerShowsTheAccountWithItsMenuAndClosesTheProfile() {
        open("alice")
        waitForText(alice.full)
        compose.onNodeWithContentDescription("More settings").performClick()
        compose.onNodeWithText("Settings").assertExists()
        compose.onNodeWithText("About Tammy").assertExists()
        assertTrue(gone("Send logs"))
        compose.onNodeWithText("Accounts").performClick()
        waitForText("Add account")
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText(alice.full)
        compose.onNodeWithContentDescription("Close profile").performClick()
        waitForText("Select a profile")
    }

    @Test
    fun bannerShowsWhenTheSyncFails() {
        open("alice")
        waitForText(alice.full)
        assertTrue(gone("No internet connection."))
        // Stopping the server makes the next sync request fail, which is what the banner reports.
        server.stop()
        waitForText("No internet connection.")
    }
}
