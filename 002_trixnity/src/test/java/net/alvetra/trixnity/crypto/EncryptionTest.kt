/*
 * Runs full MatrixClient instances against an in-process Homeserver. Each client has its own Room
 * database and media directory in a temporary folder, and Robolectric supplies the Android context
 * that the Room builder needs. login registers a user, logs in, starts syncing and records the
 * client, so that stop can close all clients before stopping the server. waitFor suspends until a
 * room's timeline holds a matching event. One test covers Megolm messages, a room key that arrives
 * after its message, and key backup restore on a new device; the other covers cross-signing trust
 * levels.
 */
package net.alvetra.trixnity.crypto

import android.content.Context
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.test.core.app.ApplicationProvider
import de.taldevel.stubs.homeserver.Homeserver
import io.ktor.http.Url
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.crypto.DecryptionException
import net.alvetra.trixnity.client.key.UserTrustLevel
import net.alvetra.trixnity.client.media.okio.OkioMediaStore
import net.alvetra.trixnity.client.room.TimelineEvent
import net.alvetra.trixnity.client.store.repository.room.TrixnityRoomDatabase
import net.alvetra.trixnity.client.store.repository.room.createRoomRepositoriesModule
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.rooms.InitialStateEvent
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.RoomKeyEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent.MegolmEncryptedEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.MemberEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import net.alvetra.trixnity.crypto.olm.OlmOutboundGroupSession
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds

/** End-to-end encryption between clients with Room stores, against the homeserver stand-in. */
@RunWith(RobolectricTestRunner::class)
class EncryptionTest {
    private val server = Homeserver(port = 0).start()
    private val dir = Files.createTempDirectory("encryption")
    private val clients = mutableListOf<MatrixClient>()

    @After
    fun stop() {
        // Clients are closed first, so their sync loops end while the server still answers.
        clients.forEach { it.close() }
        server.stop()
    }

    /**
     * With register = false an existing user logs in again, which gives that user another device.
     */
    private suspend fun login(name: String, register: Boolean = true): MatrixClient {
        val api = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(Url(server.baseUrl)))
        if (register) {
            (api.authentication.register(name, "secret").getOrThrow() as UIA.Step)
                .authenticate(AuthenticationRequest.Dummy).getOrThrow()
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Store names come from the user name and the number of clients so far, so a second login
        // of one user gets its own store. Alice first uses alice0.db; after Bob has become client
        // 1, the new Alice device uses alice2.db.
        val database = Room.databaseBuilder<TrixnityRoomDatabase>(context, dir.resolve("$name${clients.size}.db").toString())
            .setDriver(BundledSQLiteDriver())
        return MatrixClient.login(
            Url(server.baseUrl), IdentifierType.User(name), "secret", createRoomRepositoriesModule(database),
            OkioMediaStore(dir.resolve("$name${clients.size}").toOkioPath()),
        ) { syncTimeout = 1.seconds }.getOrThrow().also {
            clients += it
            it.startSync()
        }
    }

    private suspend fun MatrixClient.waitFor(roomId: RoomId, test: (TimelineEvent) -> Boolean): TimelineEvent =
        withTimeout(20_000) { room.getTimeline(roomId).first { events -> events.any(test) }.first(test) }

    @Test
    fun encryptedMessagesLateKeysAndKeyBackup() = runBlocking {
        val alice = login("alice")
        val bob = login("bob")
        val roomId = alice.api.rooms.createRoom(
            invite = setOf(bob.userId), initialState = listOf(InitialStateEvent(EncryptionEventContent())),
        ).getOrThrow()
        // Bob joins only after his client has seen the invite. Alice sends only after her client
        // holds Bob's join, so Bob is a joined member in her view when she encrypts.
        withTimeout(20_000) { bob.room.rooms.first { it[roomId]?.membership == Membership.INVITE } }
        bob.api.rooms.joinRoom(roomId).getOrThrow()
        withTimeout(20_000) {
            alice.room.getStateEvent(roomId, "m.room.member", bob.userId.full)
                .first { (it?.content as? MemberEventContent)?.membership == Membership.JOIN }
        }

        // A message to the encrypted room: the server holds only m.room.encrypted, Bob reads the text.
        val hello = RoomMessageEventContent.Text("hello bob")
        val eventId = alice.room.sendMessage(roomId, hello).getOrThrow()
        // The server holds the event as m.room.encrypted. Each client decrypts it into content,
        // while event.content stays the Megolm ciphertext.
        assertEquals("m.room.encrypted", alice.api.rooms.getEvent(roomId, eventId).getOrThrow().type)
        val received = bob.waitFor(roomId) { it.event.id == eventId && it.content?.getOrNull() == hello }
        assertTrue(received.event.content is MegolmEncryptedEventContent)
        // Alice must also be able to read her own encrypted message.
        alice.waitFor(roomId) { it.event.id == eventId && it.content?.getOrNull() == hello }

        // A message whose room key Bob sends later: first waiting for keys, then decrypted.
        val late = RoomMessageEventContent.Text("key comes later")
        // Bob encrypts with a Megolm session of his own and sends it through the plain API, so
        // Alice has no room key until he sends one. sessionKey is read before encrypt because
        // libolm exports the key from the session's current message index. A key read after
        // encrypting could not decrypt message index 0.
        OlmOutboundGroupSession.create().use { session ->
            val sessionKey = session.sessionKey
            // The plaintext that a Megolm event wraps: the event type, its content and the room
            // id.
            val payload = buildJsonObject {
                put("type", "m.room.message")
                put("content", buildJsonObject { put("msgtype", "m.text"); put("body", late.body) })
                put("room_id", roomId.full)
            }
            val content = MegolmEncryptedEventContent(
                session.encrypt(payload.toString()), session.sessionId, bob.olm.identityKey, bob.deviceId,
            )
            val lateId = bob.api.rooms.sendMessageEvent(roomId, content).getOrThrow()
            // Until the key arrives, Alice's client marks the event as waiting for keys rather
            // than failing it.
            alice.waitFor(roomId) { it.event.id == lateId && it.content?.exceptionOrNull() is DecryptionException.WaitingForKeys }
            val aliceDevice = bob.olm.getDeviceKeys(setOf(alice.userId)).getValue(alice.userId).getValue(alice.deviceId)
            // The room key is sent by bob.olm.sendEncrypted to Alice's one device, after which her
            // client decrypts the waiting event.
            bob.olm.sendEncrypted(RoomKeyEventContent(roomId, session.sessionId, sessionKey), listOf(aliceDevice))
            alice.waitFor(roomId) { it.event.id == lateId && it.content?.getOrNull() == late }
        }

        // A new device of Alice's reads the first message with the keys from the backup.
        val recoveryKey = alice.keyBackup.create().getOrThrow()
        // This is a new device of Alice's with a fresh store and no room keys, so the first
        // message waits for keys until the backup is restored.
        val aliceAgain = login("alice", register = false)
        aliceAgain.waitFor(roomId) { it.event.id == eventId && it.content?.exceptionOrNull() is DecryptionException.WaitingForKeys }
        // The test expects at least two restored sessions, matching the two Megolm sessions it
        // used: Alice's for the first message and Bob's for the late one.
        assertTrue(aliceAgain.keyBackup.restore(recoveryKey).getOrThrow() >= 2)
        aliceAgain.waitFor(roomId) { it.event.id == eventId && it.content?.getOrNull() == hello }
        // runBlocking returns its last expression. Unit keeps the test method's return type Unit,
        // as JUnit needs test methods that return nothing.
        Unit
    }

    @Test
    fun crossSigningGivesTrustLevels() = runBlocking {
        val alice = login("alice")
        val bob = login("bob")
        val carol = login("carol")
        // Carol never bootstrapped cross-signing, while a user the server does not know gives
        // Unknown.
        assertEquals(UserTrustLevel.NotCrossSigned, alice.crossSigning.getTrustLevel(carol.userId))
        assertEquals(UserTrustLevel.Unknown, alice.crossSigning.getTrustLevel(UserId("@nobody:${alice.userId.domain}")))
        alice.crossSigning.bootstrap().getOrThrow()
        bob.crossSigning.bootstrap().getOrThrow()
        // After both users bootstrap, Alice trusts her own keys but not yet Bob's. verifyUser then
        // makes her trust Bob, but the trust stays one-sided because Bob has not verified Alice.
        assertEquals(UserTrustLevel.CrossSigned(true), alice.crossSigning.getTrustLevel(alice.userId))
        assertEquals(UserTrustLevel.CrossSigned(false), alice.crossSigning.getTrustLevel(bob.userId))
        alice.crossSigning.verifyUser(bob.userId).getOrThrow()
        assertEquals(UserTrustLevel.CrossSigned(true), alice.crossSigning.getTrustLevel(bob.userId))
        assertEquals(UserTrustLevel.CrossSigned(false), bob.crossSigning.getTrustLevel(alice.userId))
    }
}
