/*
 * Exercises the device and user verification screens under Robolectric with two Matrix clients.
 * The app's client is driven through its UI; a second client, for the same user or for bob, is
 * driven directly through the client API. startWithOtherDevice must run first: it sets app and
 * other and bootstraps cross-signing on the other device, returning the recovery key or taking a
 * passphrase. The helpers then hand off between screen clicks and the other side's Verification
 * state, waiting for each state before acting, since both sides advance asynchronously.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.taldevel.messenger.android.MessengerTest
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.key.UserTrustLevel
import net.alvetra.trixnity.client.verification.Verification
import net.alvetra.trixnity.client.verification.sasEmojis
import net.alvetra.trixnity.clientserverapi.model.rooms.InitialStateEvent
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Verification of the app's device of alice, with her other device (a client of its own) and her recovery key; of bob in a room. */
@RunWith(RobolectricTestRunner::class)
class VerificationTest : MessengerTest() {
    /**
     * Set by startWithOtherDevice; inRoomVerificationOfAnotherUser sets app itself and uses bob
     * instead.
     */
    private lateinit var other: MatrixClient
    private lateinit var app: MatrixClient

    /** The app logged in as alice, her other device with new cross-signing keys; answers their recovery key. */
    private fun startWithOtherDevice(passphrase: String? = null): String {
        // The messenger must hold exactly one client after login; single() fails otherwise.
        app = startLoggedIn("alice").clients.value.values.single()
        other = client("alice")
        // Bootstrapping on the other device creates the cross-signing keys, so the app's device
        // starts unverified; the result is the recovery key.
        return runBlocking { other.verification.bootstrap(passphrase).getOrThrow() }
    }

    /** Opens the wizard from the room list's banner and chooses [method]. */
    private fun chooseMethod(method: String) {
        waitForText("Your account ${app.userId} is not verified")
        // substring = true matches the banner even when its text holds more than this sentence.
        compose.onNodeWithText("Your account ${app.userId} is not verified", substring = true).performClick()
        waitForText("Verify This Device")
        compose.onNodeWithText("Next").performClick()
        waitForText(method)
        compose.onNodeWithText(method).performClick()
        compose.onNodeWithText("Next").performClick()
    }

    private fun otherVerification(): Verification {
        waitFor { other.verification.verifications.value.isNotEmpty() }
        // The newest verification is taken as the last one; after a second request there are two,
        // and this returns the second.
        return other.verification.verifications.value.last()
    }

    /** The other side's [verification] shows the same emojis as the app; both say they match. */
    private fun compare(verification: Verification) {
        waitFor { verification.state.value is Verification.State.Compare }
        (verification.state.value as Verification.State.Compare).emojis.forEach { waitForText(sasEmojis[it].second) }
        compose.onNodeWithText("They match").performClick()
        // Both sides must confirm the match for the SAS to finish.
        runBlocking { verification.match() }
    }

    /** The other device accepts the app's request and the SAS it starts; after the emojis both trust each other. */
    private fun sasWithTheOtherDevice() {
        val verification = otherVerification()
        // Once the other side accepts the request, the app reaches the method choice. Its OK
        // starts the SAS, which the other side accepts after reaching TheirStart.
        runBlocking { verification.ready() }
        waitForText("Compare emojis")
        compose.onNodeWithText("OK").performClick()
        waitFor { verification.state.value == Verification.State.TheirStart }
        runBlocking { verification.acceptStart() }
        compare(verification)
        waitForText("Verification successful.")
        waitFor { app.verification.ownDeviceVerified.value == true }
        // Trust holds both ways: the app sees its own device verified, and the other client's
        // cross-signing verifies the app's device.
        assertTrue(runBlocking { other.crossSigning.isDeviceVerified(app.userId, app.deviceId) })
        compose.onNodeWithText("OK").performClick()
        // The wizard counts as closed once no Verify Device text is left.
        waitFor { compose.onAllNodes(hasText("Verify Device")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun selfVerificationWithTheOtherDevice() {
        startWithOtherDevice()
        chooseMethod("With another of your devices")
        waitForText("Waiting for the other side")
        sasWithTheOtherDevice()
    }

    @Test
    fun verifyTheOtherDeviceFromTheDevicesSettings() {
        startWithOtherDevice()
        waitFor { compose.onAllNodes(hasContentDescription("More settings")).fetchSemanticsNodes().isNotEmpty() }
        // Each target is matched by text or content description and clicked once it appears, since
        // every screen appears asynchronously.
        listOf("More settings", "Settings", "Devices", "Verify ${other.deviceId}").forEach { target ->
            waitFor { compose.onAllNodes(hasText(target) or hasContentDescription(target)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText(target) or hasContentDescription(target)).performClick()
        }
        sasWithTheOtherDevice()
        waitForText("This device")
    }

    @Test
    fun rejectedAndCancelledVerificationsShowTheirStep() {
        startWithOtherDevice()
        chooseMethod("With another of your devices")
        // Cancelling before the other side is ready shows as a rejection in the app.
        runBlocking { otherVerification().cancel() }
        waitForText("The device verification was rejected.")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("With another of your devices").performClick()
        compose.onNodeWithText("Next").performClick()
        // A second request reaches the other client. Cancelling it from the app shows the
        // cancelled step and moves the other side to Cancelled.
        waitFor { other.verification.verifications.value.size == 2 }
        compose.onNodeWithText("Cancel").performClick()
        waitForText("The device verification was cancelled.")
        waitFor { otherVerification().state.value is Verification.State.Cancelled }
    }

    @Test
    fun unlockWithTheRecoveryKey() {
        val recoveryKey = startWithOtherDevice()
        chooseMethod("With your recovery key")
        // An invalid key shows an error and leaves the field for another try.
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
    fun unlockWithThePassphrase() {
        // Bootstrapping with a passphrase lets the app unlock with that passphrase instead of the
        // key.
        startWithOtherDevice("open sesame")
        chooseMethod("With your passphrase")
        compose.onNode(hasSetTextAction()).performTextInput("open sesame")
        compose.onNodeWithText("Next").performClick()
        waitForText("Device Verified")
        assertTrue(app.verification.ownDeviceVerified.value == true)
    }

    @Test
    fun resetTheRecoveryKey() {
        startWithOtherDevice()
        chooseMethod("Reset the recovery key")
        compose.onNodeWithText("I understand").performClick()
        // Two nodes can carry this text; the click action narrows the match to a single one.
        compose.onNode(hasText("Reset the recovery key") and hasClickAction()).performClick()
        // After confirming, two text fields appear, and the second one receives the input.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("secret")
        compose.onNodeWithText("Next").performClick()
        waitForText("Your new recovery key")
        assertTrue(app.verification.ownDeviceVerified.value == true)
    }

    @Test
    fun inRoomVerificationOfAnotherUser() {
        app = startLoggedIn("alice").clients.value.values.single()
        register("bob")
        val bob = client("bob")
        val roomId = runBlocking {
            // Both users bootstrap cross-signing so that user trust can become CrossSigned. Bob
            // then creates an encrypted room and invites alice, and the app joins it.
            app.verification.bootstrap().getOrThrow()
            bob.verification.bootstrap().getOrThrow()
            val encrypted = listOf(InitialStateEvent(EncryptionEventContent()))
            bob.api.rooms.createRoom(name = "Talk", invite = setOf(app.userId), initialState = encrypted).getOrThrow()
                .also { app.api.rooms.joinRoom(it).getOrThrow() }
        }
        // The request is sent only once bob's client knows the room is encrypted.
        waitFor { bob.room.rooms.value[roomId]?.encrypted == true }
        val theirs = runBlocking { bob.verification.requestInRoom(roomId, app.userId).getOrThrow() }
        waitFor { app.room.rooms.value.values.singleOrNull()?.membership == Membership.JOIN }
        waitForText("Talk")
        compose.onNodeWithText("Talk").performClick()
        waitForText("wants to verify you.")
        compose.onNodeWithText("Next").performClick()
        // The app's Next accepts the request, and bob starts the SAS once his side is Ready.
        waitFor { theirs.state.value == Verification.State.Ready }
        runBlocking { theirs.start() }
        waitForText("Verify by comparing emojis.")
        compose.onNodeWithText("OK").performClick()
        compare(theirs)
        waitForText("The verification was successful.")
        // After the emojis match, each side trusts the other by cross-signing; bob's view is
        // checked once his verification is Done.
        assertEquals(UserTrustLevel.CrossSigned(true), runBlocking { app.crossSigning.getTrustLevel(bob.userId) })
        waitFor { theirs.state.value == Verification.State.Done }
        assertEquals(UserTrustLevel.CrossSigned(true), runBlocking { bob.crossSigning.getTrustLevel(app.userId) })
    }
}
