/*
 * Covers files in a room: picking and sending attachments, showing the images, video and audio
 * that Bob posted, saving them, and sharing into and out of the app. garden sets up the room and
 * the shared bob and roomId fields that bobSees, upload and download rely on, so it runs first in
 * each test. System pickers never appear. Robolectric's shadows record the activities the app
 * starts, and answer sends back a chosen URI whose stream was registered on the content resolver
 * beforehand.
 */
package de.taldevel.messenger.compose.view.room.timeline

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.input.key.Key
import androidx.core.content.FileProvider
import de.taldevel.messenger.android.MessengerActivity
import de.taldevel.messenger.android.MessengerTest
import io.ktor.http.ContentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.media.Media
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.FileInfo
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent.Text
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** Files in the room "Garden" that Bob made for Alice, and sharing into and out of the app. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class AttachmentsTest : MessengerTest() {
    private lateinit var bob: MatrixClientServerApiClientImpl
    private var roomId = RoomId("")

    /** Alice logs in, Bob makes the room and sends [contents]; Alice opens it from the room list when [open]. */
    private fun garden(open: Boolean = true, contents: () -> List<RoomMessageEventContent> = { listOf() }) {
        val alice = startLoggedIn("alice").clients.value.values.single()
        register("bob")
        bob = apiOf("bob")
        runBlocking {
            roomId = bob.rooms.createRoom(name = "Garden", invite = setOf(alice.userId)).getOrThrow()
            // Bob's messages are sent before Alice joins, so they come into her timeline as
            // history of the room.
            contents().forEach { bob.rooms.sendMessageEvent(roomId, it).getOrThrow() }
            alice.api.rooms.joinRoom(roomId).getOrThrow()
        }
        waitFor { alice.room.rooms.value[roomId]?.membership == Membership.JOIN }
        waitForText("Garden")
        if (open) {
            compose.onNodeWithText("Garden").performClick()
            waitFor { exists(hasSetTextAction()) }
        }
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun bobSees() = runBlocking {
        // Each call runs a new sync for Bob and returns the contents of the room's timeline
        // events; a missing room or timeline yields an empty list.
        bob.sync.sync(null, 0, null).getOrThrow().rooms?.join?.get(roomId)?.timeline?.events.orEmpty().map { it.content }
    }

    private fun upload(bytes: ByteArray, type: ContentType) = runBlocking {
        // Uploads the bytes as Bob, with their size and type, and returns the content URL to put
        // into a message.
        bob.media.upload(Media(ByteReadChannel(bytes), bytes.size.toLong(), type)).getOrThrow()
    }

    /**
     * Reads the whole downloaded body into a byte array.
     */
    private fun download(url: String) = runBlocking { bob.media.download(url) { it.content.toByteArray() }.getOrThrow() }

    private fun activity(): Activity {
        lateinit var activity: MessengerActivity
        // onActivity runs the block before it returns, so activity is set by the time it is read.
        scenario!!.onActivity { activity = it }
        return activity
    }

    /** Answers the activity that the app started for a result with [action] (a picker) with [uri]. */
    private fun answer(action: String, uri: Uri) {
        val activity = shadowOf(activity())
        var request: Intent? = null
        // Each call of nextStartedActivityForResult removes one recorded request, so the sequence
        // drains them until one has the wanted action, and requests before it are dropped. also
        // keeps the match for receiveResult.
        waitFor { generateSequence { activity.nextStartedActivityForResult }.map { it.intent }.firstOrNull { it.action == action }?.also { request = it } != null }
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun attachReviewAndSendFile() {
        garden()
        compose.onNodeWithContentDescription("Attach file").performClick()
        waitForText("Image or video")
        compose.onNodeWithText("File").performClick()
        val uri = Uri.parse("content://documents/notes.txt")
        // The input stream is registered before the picker is answered, so the app reads "Buy
        // seeds" from the URI.
        shadowOf(activity().contentResolver).registerInputStream(uri, "Buy seeds".byteInputStream())
        answer(Intent.ACTION_OPEN_DOCUMENT, uri)
        waitForText("notes.txt")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor { bobSees().any { it is RoomMessageEventContent.File } }
        // Exactly one File event may exist; its name and downloaded bytes must match what was
        // picked.
        val sent = bobSees().filterIsInstance<RoomMessageEventContent.File>().single()
        assertEquals("notes.txt", sent.body)
        assertEquals("Buy seeds", download(sent.url!!).decodeToString())
    }

    @Test
    fun pasteWhatIsNoFile() {
        garden()
        activity().getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newIntent("link", Intent()))
        // The clipboard holds an intent clip instead of a content URI, so Ctrl+V finds no file to
        // attach and shows the error.
        compose.onNode(hasSetTextAction()).performClick().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        waitForText("This content cannot be pasted as a file.")
    }

    @Test
    fun imageShowsThumbnailAndFullScreen() {
        // Builds a small 8 by 8 PNG in memory, so the image message has real image bytes to show.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        garden { listOf(RoomMessageEventContent.Image("cat.png", upload(png, ContentType.Image.PNG), FileInfo("image/png", png.size.toLong()))) }
        waitForText("cat.png")
        waitFor { exists(hasContentDescription("")) && !exists(hasContentDescription("Image")) }
        compose.onNode(hasContentDescription("")).performClick()
        // A tap on the thumbnail opens the full-screen view, whose zoom control is used as its
        // sign.
        waitFor { exists(hasContentDescription("Zoom in")) }
        compose.onNodeWithContentDescription("Zoom in").performClick()
        // More than one Back node exists while the viewer is open; the last one matched is
        // pressed, and the zoom control going away shows the viewer closed.
        compose.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        waitFor { !exists(hasContentDescription("Zoom in")) }
    }

    @Test
    fun fileOfOtherSaves() {
        garden {
            listOf(RoomMessageEventContent.File("plan.bin", upload("Harvest plan".encodeToByteArray(), ContentType.Application.OctetStream), FileInfo(size = 12)))
        }
        waitForText("plan.bin")
        // The file icon's description is only found in the unmerged tree.
        compose.onNodeWithContentDescription("File", useUnmergedTree = true).performClick()
        val uri = Uri.parse("content://documents/plan.bin")
        val saved = ByteArrayOutputStream()
        shadowOf(activity().contentResolver).registerOutputStream(uri, saved)
        answer(Intent.ACTION_CREATE_DOCUMENT, uri)
        // "Harvest plan" is 12 bytes, the size given in FileInfo, so a size of 12 means the whole
        // file was written.
        waitFor { saved.size() == 12 }
        assertArrayEquals("Harvest plan".encodeToByteArray(), saved.toByteArray())
    }

    @Test
    fun videoAndAudioShow() {
        garden {
            listOf(
                RoomMessageEventContent.Video("clip.mp4", upload(ByteArray(10), ContentType.Video.MP4), FileInfo("video/mp4", 10, duration = 90_000)),
                RoomMessageEventContent.Audio("song.ogg", upload(ByteArray(10), ContentType.Audio.OGG), FileInfo("audio/ogg", 10)),
            )
        }
        // The duration is 90 000 ms, which is 90 s, shown as 1:30 and followed by the size of 10
        // bytes.
        waitForText("clip.mp4, 1:30 10 B")
        waitForText("song.ogg")
        val film = RoomMessageEventContent.Video("film.mp4", upload(ByteArray(10), ContentType.Video.MP4), FileInfo("video/mp4", 10))
        runBlocking { bob.rooms.sendMessageEvent(roomId, film).getOrThrow() }
        // Without a duration in FileInfo, only the size follows the name.
        waitForText("film.mp4, 10 B") // no duration
        // a tap saves the video (a long press shows the menu)
        compose.onAllNodes(hasContentDescription("Video"), useUnmergedTree = true)[0].performClick()
        // peek leaves the request recorded, unlike next, so the check consumes nothing.
        waitFor { shadowOf(activity()).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CREATE_DOCUMENT }
    }

    @Test
    fun receiveSharedTextAndFile() {
        garden(open = false)
        // The shared file is written under the cache directory and handed over as a FileProvider
        // content URI, the way another app would send it.
        val file = File(activity().cacheDir, "shared/leek-soup.txt").apply { parentFile!!.mkdirs(); writeText("Leeks, stock") }
        val uri = FileProvider.getUriForFile(activity(), "de.taldevel.tammy.files", file)
        scenario!!.onActivity {
            // A single ACTION_SEND intent carries both the text and the file stream.
            it.onNewIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this").putExtra(Intent.EXTRA_STREAM, uri))
        }
        waitForText("leek-soup.txt")
        // More than one node reads Garden while the share sheet is open; the last one matched is
        // clicked.
        compose.onAllNodes(hasText("Garden")).onLast().performClick()
        // the sheet closes and the room opens once all is sent
        waitFor { exists(hasSetTextAction()) && !exists(hasText("Send to a room")) }
        // The text and the file arrive at the server as separate events.
        assertTrue(bobSees().any { (it as? Text)?.body == "Look at this" })
        assertEquals("Leeks, stock", download(bobSees().filterIsInstance<RoomMessageEventContent.File>().single().url!!).decodeToString())
    }

    @Test
    fun shareMessageOut() {
        garden { listOf(Text("Lunch?")) }
        waitForText("Lunch?")
        compose.onNodeWithText("Lunch?").performTouchInput { longClick() }
        waitForText("Share")
        compose.onNodeWithText("Share").performClick()
        waitFor { shadowOf(activity()).peekNextStartedActivity() != null }
        // next removes the started intent that peek only looked at.
        val chooser = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("Lunch?", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
