/*
 * Exercises the room settings pane and member actions against a server, with Alice driven through
 * the app UI and Bob through a bare API client. openGarden must run first in each test, because it
 * sets the shared alice, bob, bobId and roomId fields that state, membershipOf and the checks
 * read. Each test acts in the UI and then checks the result as the server reports it, through
 * Alice's or Bob's API, not only through what the screen shows. One test instead lays out a
 * VerticalGrid directly in the activity to check its row placement.
 */
package de.taldevel.messenger.compose.view.room.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.android.MessengerTest
import de.taldevel.messenger.compose.view.common.VerticalGrid
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.rooms.CreateRoom.Request.Preset
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.StateEventContent
import net.alvetra.trixnity.core.model.events.m.IgnoredUserListEventContent
import net.alvetra.trixnity.core.model.events.m.RelatesTo
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent.HistoryVisibility
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent.JoinRule
import net.alvetra.trixnity.core.model.events.m.room.MemberEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.NameEventContent
import net.alvetra.trixnity.core.model.events.m.room.PowerLevelsEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent.Text
import net.alvetra.trixnity.core.model.events.m.room.TopicEventContent
import net.alvetra.trixnity.core.model.push.PushAction
import net.alvetra.trixnity.core.model.push.PushRuleKind
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** The extras pane of the room "Garden" of Alice (in the app) and Bob (on another client). */
@RunWith(RobolectricTestRunner::class)
class RoomSettingsTest : MessengerTest() {
    /**
     * Alice's full client, whose room flow shows when her invite has become a join.
     */
    private lateinit var alice: MatrixClient
    /**
     * Bob has only a server API client, so he has no presence in the app's UI.
     */
    private lateinit var bob: MatrixClientServerApiClientImpl
    private var bobId = UserId("")
    private var roomId = RoomId("")

    /** Makes the room ([byBob]: Bob's, else Alice's) with [messages] of Bob, then Alice opens it and [settings]. */
    private fun openGarden(byBob: Boolean = false, preset: Preset? = null, vararg messages: String, settings: Boolean = true) {
        alice = startLoggedIn("alice").clients.value.values.single()
        bobId = (register("bob") as UIA.Success).value.userId
        bob = apiOf("bob")
        runBlocking {
            // When Bob creates the room, Alice is the invited guest and joins through her API;
            // otherwise the roles swap. Either way the creator is the one holding power over the
            // settings.
            val (creator, guest) = if (byBob) bob to alice.api else alice.api to bob
            roomId = creator.rooms.createRoom(name = "Garden", invite = setOf(if (byBob) alice.userId else bobId), preset = preset).getOrThrow()
            guest.rooms.joinRoom(roomId).getOrThrow()
            // The messages always come from Bob, whoever made the room.
            messages.forEach { bob.rooms.sendMessageEvent(roomId, Text(it)).getOrThrow() }
        }
        // Waits for Alice's own client to report the join before the test looks for the room in
        // her list.
        waitFor { alice.room.rooms.value[roomId]?.membership == Membership.JOIN }
        waitForText("Garden")
        compose.onNodeWithText("Garden").performClick()
        // A text field showing up is taken as the sign that the room's timeline is open.
        waitFor { exists(hasSetTextAction()) }
        if (settings) {
            compose.onNodeWithContentDescription("Chat Settings").performClick()
            // The "Who Can Join" text shows that the pane has loaded before any test taps a
            // setting.
            waitForText("Who Can Join")
        }
    }

    /**
     * Fetching and counting nodes does not throw when nothing matches, unlike an onNode assertion.
     * That makes it usable in waitFor conditions and in checks that something is gone.
     */
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Scrolls first because settings lower in the pane may be off screen; click is used for
     * dialogs and menus that need no scroll.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The room's state event of [type] for [stateKey] as the server has it. */
    private fun state(type: String, stateKey: String = ""): StateEventContent? =
        runBlocking { alice.api.rooms.getStateEvent(roomId, type, stateKey).getOrNull() }

    /**
     * Member events use the full user ID as state key; a missing event, or content that is not a
     * member event, gives null.
     */
    private fun membershipOf(userId: UserId) = (state("m.room.member", userId.full) as? MemberEventContent)?.membership

    /** Edits the text setting showing [shown] to [text] and approves it. */
    private fun edit(shown: String, text: String) {
        tap(shown)
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        // The Rename button belongs to the open editor, so its disappearance is taken as the sign
        // that the edit was submitted.
        compose.onNodeWithContentDescription("Rename").performClick()
        waitFor { !exists(hasContentDescription("Rename")) }
    }

    @Test
    fun renameAndChangeTopic() {
        openGarden()
        edit("Garden", "Orchard")
        // Bob reads the name through his own API, which shows the change reached the server and
        // not only Alice's local view.
        waitFor { runBlocking { bob.rooms.getStateEvent(roomId, "m.room.name").getOrNull() } == NameEventContent("Orchard") }
        // With no topic set, the setting shows the hint "Enter a topic", and that text is what
        // gets tapped to open the editor.
        edit("Enter a topic", "Apples and pears")
        waitFor { runBlocking { bob.rooms.getStateEvent(roomId, "m.room.topic").getOrNull() } == TopicEventContent("Apples and pears") }
    }

    @Test
    fun enableEncryption() {
        openGarden(preset = Preset.PUBLIC)
        tap("Encrypted")
        waitForText("Encrypt Group?")
        compose.onNodeWithText("Enable encryption").performClick()
        // The encryption state event should appear only after Alice confirms the dialog.
        waitFor { state("m.room.encryption") is EncryptionEventContent }
    }

    @Test
    fun changeHistoryVisibilityAndJoinRule() {
        openGarden()
        tap("Members, since they joined")
        // This option is expected to write history visibility JOINED.
        waitFor { (state("m.room.history_visibility") as? HistoryVisibilityEventContent)?.historyVisibility == HistoryVisibility.JOINED }
        // "On request" is expected to write the join rule Knock.
        tap("On request")
        waitFor { (state("m.room.join_rules") as? JoinRulesEventContent)?.joinRule == JoinRule.Knock }
    }

    /** Opens Bob's profile from the member list. */
    private fun openBob() {
        waitForText("bob")
        tap("bob")
        waitForText("Role")
    }

    @Test
    fun memberRoleKickAndBan() {
        openGarden()
        openBob()
        tap("Moderator")
        // The Moderator choice is expected to set Bob's entry in the power levels users map to 50.
        waitFor { (state("m.room.power_levels") as? PowerLevelsEventContent)?.users?.get(bobId) == 50L }
        tap("Remove from chat")
        // Removing Bob makes his membership LEAVE. The ban then acts on a user who has already
        // left, ends in BAN, and offers "Lift ban".
        waitFor { membershipOf(bobId) == Membership.LEAVE }
        tap("Ban")
        waitFor { membershipOf(bobId) == Membership.BAN }
        waitForText("Lift ban")
    }

    @Test
    fun addMemberBySearch() {
        val carol = (register("carol") as UIA.Success).value.userId
        runBlocking { apiOf("carol").rooms.createRoom(preset = Preset.PUBLIC).getOrThrow() } // so that others find her
        openGarden()
        tap("Add members")
        // Both the message field and the search field take text, so the search field is picked by
        // its hint text.
        compose.onNode(hasSetTextAction() and hasText("Search users")).performTextInput("carol")
        waitForText(carol.full)
        tap(carol.full)
        click("Invite")
        // The invite shows first on the server as INVITE membership, then in the pane as
        // "invited".
        waitFor { membershipOf(carol) == Membership.INVITE }
        waitForText("invited")
    }

    @Test
    fun groupGridRowsStartBelowTheirTallestUser() { // the users to add, whose names take one or two lines
        launch()
        scenario!!.onActivity {
            it.setContent {
                Box(Modifier.width(100.dp)) {
                    VerticalGrid(Modifier.testTag("grid"), spacing = 0.dp) {
                        // Each box is 40 dp wide in a 100 dp grid with no spacing, so two fit in a
                        // row. The first row holds heights 10 and 30, the second 20 and 10. The
                        // second row starts below the first row's tallest box at 30 dp, and the
                        // grid is 30 + 20 = 50 dp high, as the two assertions check.
                        listOf(10, 30, 20, 10).forEach { height -> Box(Modifier.size(40.dp, height.dp).testTag("$height")) }
                    }
                }
            }
        }
        compose.onNodeWithTag("20").assertTopPositionInRootIsEqualTo(30.dp)
        compose.onNodeWithTag("grid").assertHeightIsEqualTo(50.dp)
    }

    @Test
    fun muteAndLeave() {
        openGarden()
        tap("Mute notifications")
        // Muting is expected to write a room push rule for this room whose actions list is empty.
        waitFor { runBlocking { alice.api.push.getPushRule(PushRuleKind.ROOM, roomId.full).getOrNull()?.actions } == listOf<PushAction>() }
        tap("Leave")
        // Two nodes read "Leave", the pane entry and the dialog button; the ancestor matcher
        // presses only the one inside the dialog.
        compose.onNode(hasText("Leave") and hasAnyAncestor(isDialog())).performClick()
        // Bob's API confirms that Alice's leave reached the server before the room is expected to
        // vanish from her list.
        waitFor { runBlocking { bob.rooms.getStateEvent(roomId, "m.room.member", alice.userId.full).getOrNull() } == MemberEventContent(Membership.LEAVE) }
        waitFor { !exists(hasText("Garden")) }
    }

    @Test
    fun settingLockedWithoutPower() {
        // In Bob's room Alice lacks the power to change settings, so the pane shows locked
        // controls with these descriptions.
        openGarden(byBob = true)
        assertTrue(exists(hasContentDescription("You are not allowed to change the name.")))
        assertTrue(exists(hasContentDescription("You are not allowed to change this.")))
    }

    @Test
    fun blockFromProfile() {
        openGarden()
        openBob()
        tap("Block")
        waitFor {
            // Blocking is checked in Alice's ignored user list account data. The safe calls and ==
            // true make a missing event count as not yet blocked.
            runBlocking { alice.api.users.getAccountData("m.ignored_user_list", alice.userId).getOrNull() as? IgnoredUserListEventContent }
                ?.ignoredUsers?.containsKey(bobId) == true
        }
        waitForText("Unblock")
    }

    @Test
    fun messageDetailsShowReaders() {
        openGarden(settings = false)
        runBlocking {
            val hello = alice.api.rooms.sendMessageEvent(roomId, Text("Hello Bob")).getOrThrow()
            // Bob moves both of his read markers onto Alice's message, so he should then be listed
            // among its readers.
            bob.rooms.setReadMarkers(roomId, hello, hello).getOrThrow()
        }
        waitForText("Hello Bob")
        compose.onNodeWithText("Hello Bob").performTouchInput { longClick() }
        click("Message Details")
        waitForText("Read By and Reactions")
        waitForText("bob")
    }

    @Test
    fun messageDetailsShowEditHistory() {
        openGarden(settings = false)
        runBlocking {
            val lamp = bob.rooms.sendMessageEvent(roomId, Text("First lamp lit")).getOrThrow()
            listOf("Second lamp lit", "Third lamp lit").forEach {
                // Each edit points at the first message with a REPLACE relation. Its body carries
                // a "* " prefix and newContent holds the new text, so the timeline shows the last
                // edit, "Third lamp lit".
                bob.rooms.sendMessageEvent(roomId, Text("* $it", relatesTo = RelatesTo(RelatesTo.REPLACE, lamp), newContent = Text(it))).getOrThrow()
            }
        }
        waitForText("Third lamp lit")
        compose.onNodeWithText("Third lamp lit").performTouchInput { longClick() }
        click("Message Details")
        waitForText("Show edit history")
        tap("Show edit history")
        // The edit history must list both earlier versions.
        waitFor { exists(hasText("First lamp lit")) && exists(hasText("Second lamp lit")) }
    }

    @Test
    fun exportWritesFile() {
        // The named argument passes an array to the vararg messages.
        openGarden(messages = arrayOf("Apples", "Pears"))
        tap("Export chat")
        click("Choose file")
        // the user picks the document in the system's save dialog
        val uri = Uri.parse("content://documents/chat-export.txt")
        val saved = ByteArrayOutputStream()
        scenario!!.onActivity {
            // The output stream is registered before the picker result arrives, so whatever the
            // app writes to that URI lands in saved.
            shadowOf(it.contentResolver).registerOutputStream(uri, saved)
            // Pops started activities until the create-document request turns up; first throws if
            // none was started, which fails the test.
            val request = generateSequence { shadowOf(it).nextStartedActivityForResult?.intent }.first { r -> r.action == Intent.ACTION_CREATE_DOCUMENT }
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        click("Export")
        waitForText("Exported to")
        val text = saved.toString()
        // Only the part after "] " is checked for each line, so the test does not fix what comes
        // before the bracket.
        assertTrue(text, "] bob: Apples\n" in text && "] bob: Pears\n" in text)
    }
}
