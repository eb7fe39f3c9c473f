package de.taldevel.messenger.compose.view.verification

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.test.core.app.ApplicationProvider
import de.taldevel.messenger.android.MessengerTest
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.key.UserTrustLevel
import net.alvetra.trixnity.client.media.okio.OkioMediaStore
import net.alvetra.trixnity.client.store.repository.room.TrixnityRoomDatabase
import net.alvetra.trixnity.client.store.repository.room.createRoomRepositoriesModule
import net.alvetra.trixnity.client.verification.Verification
import net.alvetra.trixnity.client.verification.sasEmojis
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.core.model.EventId
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds

/** Self-verification of the app's device of alice, with her other device (a client of its own) and her recovery key. */
@RunWith(RobolectricTestRunner::class)
class VerificationTest : MessengerTest() {
    private val clients = mutableListOf<MatrixClient>()
    private lateinit var other: MatrixClient
    private lateinit var app: MatrixClient

    @After
    fun closeClients() = clients.forEach { it.close() }

    /** A client of [name] of its own, with its own store, syncing. */
    private fun client(name: String): MatrixClient {
        val dir = Files.createTempDirectory(name)
        val database = Room.databaseBuilder<TrixnityRoomDatabase>(ApplicationProvider.getApplicationContext<Context>(), "$dir/db")
            .setDriver(BundledSQLiteDriver())
        return runBlocking {
            MatrixClient.login(
                Url(server.baseUrl), IdentifierType.User(name), "secret", createRoomRepositoriesModule(database),
                OkioMediaStore(dir.toOkioPath()),
            ) { syncTimeout = 1.seconds }.getOrThrow()
        }.also {
            clients += it
            it.startSync()
        }
    }

    /** The app logged in as alice, her other device with new cross-signing keys; answers their recovery key. */
    private fun startWithOtherDevice(passphrase: String? = null): String {
        app = startLoggedIn("alice").clients.value.values.single()
        other = client("alice")
        return runBlocking { other.verification.bootstrap(passphrase).getOrThrow() }
    }

    /** Opens the wizard from the room list's banner and chooses [method]. */
    private fun chooseMethod(method: String) {
        waitForText("Your account ${app.userId} is not verified")
        compose.onNodeWithText("Your account ${app.userId} is not verified", substring = true).performClick()
        waitForText("Verify This Device")
        compose.onNodeWithText("Next").performClick()
        waitForText(method)
        compose.onNodeWithText(method).performClick()
        compose.onNodeWithText("Next").performClick()
    }

    private fun otherVerification(): Verification {
        waitFor { other.verification.verifications.value.isNotEmpty() }
        return other.verification.verifications.value.last()
    }

    @Test
    fun sasWithTheOtherDevice() { // VE1, VE8
        startWithOtherDevice()
        chooseMethod("With another of your devices")
        waitForText("Waiting for the other side")
        val verification = otherVerification()
        runBlocking { verification.ready() }
        waitForText("Compare emojis")
        compose.onNodeWithText("OK").performClick()
        waitFor { verification.state.value == Verification.State.TheirStart }
        runBlocking { verification.acceptStart() }
        waitFor { verification.state.value is Verification.State.Compare }
        (verification.state.value as Verification.State.Compare).emojis.forEach { waitForText(sasEmojis[it].second) }
        compose.onNodeWithText("They match").performClick()
        runBlocking { verification.match() }
        waitForText("Verification successful.")
        waitFor { app.verification.ownDeviceVerified.value == true }
        assertTrue(runBlocking { other.crossSigning.isDeviceVerified(app.userId, app.deviceId) })
        compose.onNodeWithText("OK").performClick()
        waitFor { compose.onAllNodes(hasText("Verify Device")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun rejectedAndCancelledVerificationsShowTheirStep() { // VE8
        startWithOtherDevice()
        chooseMethod("With another of your devices")
        runBlocking { otherVerification().cancel() }
        waitForText("The device verification was rejected.")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("With another of your devices").performClick()
        compose.onNodeWithText("Next").performClick()
        waitFor { other.verification.verifications.value.size == 2 }
        compose.onNodeWithText("Cancel").performClick()
        waitForText("The device verification was cancelled.")
        waitFor { otherVerification().state.value is Verification.State.Cancelled }
    }

    @Test
    fun unlockWithTheRecoveryKey() { // VE2, VE5
        val recoveryKey = startWithOtherDevice()
        chooseMethod("With your recovery key")
        compose.onNode(hasSetTextAction()).performTextInput("EsTc 1234")
        compose.onNodeWithText("Next").performClick()
        waitForText("The recovery key or passphrase is not right.")
        compose.onNode(hasSetTextAction()).performTextReplacement(recoveryKey)
        compose.onNodeWithText("Next").performClick()
        waitForText("Device Verified")
        assertTrue(app.verification.ownDeviceVerified.value == true)
        compose.onNodeWithText("Next").performClick()
        waitFor { compose.onAllNodes(hasText("Device Verified")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun unlockWithThePassphrase() { // VE3
        startWithOtherDevice("open sesame")
        chooseMethod("With your passphrase")
        compose.onNode(hasSetTextAction()).performTextInput("open sesame")
        compose.onNodeWithText("Next").performClick()
        waitForText("Device Verified")
        assertTrue(app.verification.ownDeviceVerified.value == true)
    }

    @Test
    fun resetTheRecoveryKey() { // VE4
        startWithOtherDevice()
        chooseMethod("Reset the recovery key")
        compose.onNodeWithText("I understand").performClick()
        compose.onNode(hasText("Reset the recovery key") and hasClickAction()).performClick()
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("secret")
        compose.onNodeWithText("Next").performClick()
        waitForText("Your new recovery key")
        assertTrue(app.verification.ownDeviceVerified.value == true)
    }

    @Test
    fun inRoomVerificationOfAnotherUser() { // VE9, in the client: the timeline element shows these steps
        app = startLoggedIn("alice").clients.value.values.single()
        register("bob")
        val bob = client("bob")
        val roomId = runBlocking {
            app.verification.bootstrap().getOrThrow()
            bob.verification.bootstrap().getOrThrow()
            app.api.rooms.createRoom(invite = setOf(bob.userId), isDirect = true).getOrThrow()
        }
        waitFor { bob.room.rooms.value[roomId] != null }
        runBlocking { bob.api.rooms.joinRoom(roomId).getOrThrow() }
        val ours = runBlocking { app.verification.requestInRoom(roomId, bob.userId).getOrThrow() }
        val theirs = runBlocking { bob.verification.getRoomVerification(roomId, EventId(ours.transactionId)).getOrThrow() }
        runBlocking { theirs.ready() }
        waitFor { ours.state.value == Verification.State.Ready }
        runBlocking { ours.start() }
        waitFor { theirs.state.value == Verification.State.TheirStart }
        runBlocking { theirs.acceptStart() }
        waitFor { ours.state.value is Verification.State.Compare && theirs.state.value is Verification.State.Compare }
        assertEquals(ours.state.value, theirs.state.value)
        runBlocking {
            ours.match()
            theirs.match()
        }
        waitFor { ours.state.value == Verification.State.Done && theirs.state.value == Verification.State.Done }
        assertEquals(UserTrustLevel.CrossSigned(true), runBlocking { app.crossSigning.getTrustLevel(bob.userId) })
        assertEquals(UserTrustLevel.CrossSigned(true), runBlocking { bob.crossSigning.getTrustLevel(app.userId) })
    }
}
