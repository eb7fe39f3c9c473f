/*
 * An end-to-end run of the messenger against a local Homeserver. Two accounts are registered
 * through a dummy interactive-auth step, then both are logged in through one single-mode
 * messenger. They share a direct room, a text message and an uploaded file. The server is then
 * stopped, and a second messenger built on the same root folder must bring back both accounts, the
 * room membership and the message from the local store alone.
 */
package de.taldevel.trixnity.messenger

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.taldevel.stubs.homeserver.Homeserver
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerConfiguration
import de.taldevel.trixnity.messenger.multi.singleModeMatrixMessenger
import de.taldevel.trixnity.messenger.util.RootPath
import io.ktor.http.ContentType
import io.ktor.http.Url
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.alvetra.trixnity.client.MatrixClientConfiguration
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds

/** Accounts of a profile with their clients, stores and media stores, against the homeserver stand-in. */
@RunWith(RobolectricTestRunner::class)
class MatrixMessengerTest {
    /**
     * The test reaches the server only through server.baseUrl, whatever port it ends up on.
     */
    private val server = Homeserver(port = 0).start()
    /**
     * Both messengers in the test are built on this one folder, which is what lets the second find
     * the first one's accounts.
     */
    private val root = Files.createTempDirectory("messenger").toOkioPath()

    @After
    fun stop() = server.stop()

    /**
     * Each call builds a new multi-messenger over the same root and the system file system, so
     * calling it again after close reopens the stored profile.
     */
    private fun multiMessenger() = MatrixMultiMessenger(root, FileSystem.SYSTEM, MatrixMultiMessengerConfiguration().apply {
        // Robolectric supplies the Android Context that the platform module needs.
        platformModule = module { single<Context> { ApplicationProvider.getApplicationContext() } }
        modules = listOf(
            platformCreateRepositoriesModuleModule(),
            platformCreateMediaStoreModule(),
            module {
                single<ConfigureMatrixClientConfiguration> {
                    object : ConfigureMatrixClientConfiguration {
                        override fun MatrixClientConfiguration.invoke() {
                            syncTimeout = 1.seconds
                        }
                    }
                }
            },
        )
    })

    /**
     * The first answer of register must be an interactive-auth step, or the cast throws.
     * Completing that step with a dummy request creates the account with the password "secret".
     */
    private suspend fun register(name: String) {
        val api = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(Url(server.baseUrl)))
        (api.authentication.register(name, "secret").getOrThrow() as UIA.Step)
            .authenticate(AuthenticationRequest.Dummy).getOrThrow()
    }

    @Test
    fun accountsTalkKeepMediaAndComeBackFromTheStore() = runBlocking {
        register("alice")
        register("bob")
        // Takes the first messenger the flow emits.
        val messenger = singleModeMatrixMessenger(multiMessenger()).first()
        val alice = messenger.login(Url(server.baseUrl), "alice", "secret").getOrThrow()
        val bob = messenger.login(Url(server.baseUrl), "bob", "secret").getOrThrow()
        assertEquals(1.seconds, alice.configuration.syncTimeout)
        // A second login of an account already in the messenger must fail with an exception equal
        // to AccountAlreadyExistsException for that user, not create a second client.
        assertEquals(
            AccountAlreadyExistsException(alice.userId),
            messenger.login(Url(server.baseUrl), "alice", "secret").exceptionOrNull(),
        )

        val roomId = alice.api.rooms.createRoom(invite = setOf(bob.userId), isDirect = true).getOrThrow()
        // Bob's sync has to deliver the invite first. If it does not arrive within 10000 ms,
        // withTimeout throws and the test fails.
        withTimeout(10_000) { bob.room.rooms.first { it[roomId]?.membership == Membership.INVITE } }
        bob.api.rooms.joinRoom(roomId).getOrThrow()
        alice.room.sendMessage(roomId, RoomMessageEventContent.Text("hi bob")).getOrThrow()
        // Bob's timeline must come to hold the decoded text "hi bob" within 10000 ms.
        withTimeout(10_000) {
            bob.room.getTimeline(roomId).first { events -> events.any { it.event.content == RoomMessageEventContent.Text("hi bob") } }
        }

        val picture = byteArrayOf(1, 2, 3)
        val uri = alice.media.upload(picture, ContentType.Image.PNG).getOrThrow()
        assertArrayEquals(picture, bob.media.getMedia(uri).getOrThrow().toByteArray())
        // The media folder for Bob comes from RootPath in the messenger's Koin. A non-empty
        // listing shows that downloading wrote the file to disk.
        val bobMedia = messenger.di.get<RootPath>().forAccountMedia(bob.userId)
        assertTrue(FileSystem.SYSTEM.list(bobMedia).isNotEmpty())

        // With the server gone, every assertion below can only be met from what was stored
        // locally.
        server.stop()
        closeMessenger(messenger)
        val again = singleModeMatrixMessenger(multiMessenger()).first()
        assertEquals(setOf(alice.userId, bob.userId), again.clients.value.keys)
        // The key is rebuilt from the full id string, so the lookup relies on UserId value
        // equality.
        val bobAgain = again.clients.value.getValue(UserId(bob.userId.full))
        assertEquals(Membership.JOIN, bobAgain.room.rooms.value[roomId]?.membership)
        assertTrue(bobAgain.room.getTimeline(roomId).first().any { it.event.content == RoomMessageEventContent.Text("hi bob") })
        again.close()
    }

    /**
     * The sync loop is stopped before close so that no sync is still running while the messenger
     * shuts down.
     */
    private suspend fun closeMessenger(messenger: MatrixMessenger) {
        messenger.stopSync()
        messenger.close()
    }
}
