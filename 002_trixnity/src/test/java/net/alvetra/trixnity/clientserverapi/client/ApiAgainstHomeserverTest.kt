/*
 * Runs the client-server API client against an in-process Homeserver, with one fresh server per
 * test. JUnit builds a new test instance for each test method, and each instance starts its own
 * server and stops it in stop. register creates a user through two-step user-interactive
 * authentication and returns a client that holds that user's token. Clients from api start without
 * any token. Each test either changes state through one call and reads it back through another, or
 * checks the Matrix error code of a call that must fail.
 */
package net.alvetra.trixnity.clientserverapi.client

import de.taldevel.stubs.homeserver.Homeserver
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.media.Media
import net.alvetra.trixnity.clientserverapi.model.rooms.CreateRoom
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.ErrorResponse
import net.alvetra.trixnity.core.MatrixServerException
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import net.alvetra.trixnity.core.model.keys.SignedCurve25519Key
import net.alvetra.trixnity.core.model.push.PushRuleKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The API client classes against the homeserver stand-in: what one call changes, another reads. */
class ApiAgainstHomeserverTest {
    /**
     * Port 0 lets the server pick any free port, and clients reach it through baseUrl.
     */
    private val server = Homeserver(port = 0).start()

    @After
    fun stop() = server.stop()

    private fun api() = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(Url(server.baseUrl)))

    private suspend fun register(name: String): Pair<MatrixClientServerApiClientImpl, UserId> {
        val api = api()
        // The first register call has no auth, so it is expected to answer with a UIA step, which
        // the dummy stage then completes. This works because registrationFlows offers
        // m.login.dummy while no registration tokens are set.
        val step = api.authentication.register(name, "secret").getOrThrow() as UIA.Step
        val done = step.authenticate(AuthenticationRequest.Dummy).getOrThrow() as UIA.Success
        api.baseClient.accessToken.value = done.value.accessToken
        return api to done.value.userId
    }

    /**
     * Meant only for failed results. On success, exceptionOrNull is null and the cast throws, so
     * the test errors out instead of comparing codes.
     */
    private fun Result<*>.errcode() = ((exceptionOrNull() as MatrixServerException).errorResponse.errcode)

    @Test
    fun loginWhoAmIAndLogoutEndTheToken() = runBlocking {
        val (_, alice) = register("alice")
        val api = api()
        val login = api.authentication.login(IdentifierType.User("alice"), "secret").getOrThrow()
        api.baseClient.accessToken.value = login.accessToken
        assertEquals(alice, api.authentication.whoAmI().getOrThrow().userId)
        api.authentication.logout().getOrThrow()
        // Logout deletes the token's device on the server, so this client's token is now unknown.
        assertEquals(ErrorResponse.UNKNOWN_TOKEN, api.authentication.whoAmI().errcode())
        assertEquals(ErrorResponse.FORBIDDEN, api.authentication.login(IdentifierType.User("alice"), "wrong").errcode())
    }

    @Test
    fun messagesOfOneMemberReachAnotherThroughSync() = runBlocking {
        val (alice, _) = register("alice")
        val (bob, _) = register("bob")
        val roomId = alice.rooms.createRoom(name = "Talk", preset = CreateRoom.Request.Preset.PUBLIC).getOrThrow()
        val message = RoomMessageEventContent.Text("hello")
        // Bob has not joined yet, so his send is refused even though the room is public.
        assertEquals(ErrorResponse.FORBIDDEN, bob.rooms.sendMessageEvent(roomId, message).errcode())
        alice.rooms.sendMessageEvent(roomId, message).getOrThrow()
        bob.rooms.joinRoom(roomId).getOrThrow()
        // Alice's message was sent before Bob joined, yet it is expected in Bob's timeline of the
        // joined room.
        val sync = bob.sync.sync(null, 0, null).getOrThrow()
        val events = sync.rooms?.join?.get(roomId)?.timeline?.events.orEmpty()
        assertTrue(events.any { it.content == message })
        // No topic was ever set in this room, so reading the topic state gives NOT_FOUND.
        assertEquals(
            ErrorResponse.NOT_FOUND,
            bob.rooms.getStateEvent(roomId, "m.room.topic").errcode(),
        )
    }

    @Test
    fun profilePushMediaAndKeysAreReadBack() = runBlocking {
        val (alice, aliceId) = register("alice")
        val (bob, _) = register("bob")
        alice.users.setDisplayName(aliceId, "Alice A.").getOrThrow()
        assertEquals("Alice A.", bob.users.getProfile(aliceId).getOrThrow().displayName)

        alice.push.setPushRuleEnabled(PushRuleKind.OVERRIDE, ".m.rule.master", true).getOrThrow()
        assertTrue(alice.push.getPushRuleEnabled(PushRuleKind.OVERRIDE, ".m.rule.master").getOrThrow())

        val bytes = "picture".encodeToByteArray()
        val uri = alice.media.upload(Media(ByteReadChannel(bytes), bytes.size.toLong(), ContentType.Image.PNG))
            .getOrThrow()
        assertEquals("picture", bob.media.download(uri) { it.content.toByteArray().decodeToString() }.getOrThrow())

        // The key id has the form algorithm:name, while the claim names the algorithm alone.
        // single() also asserts that exactly one key came back.
        alice.keys.setKeys(oneTimeKeys = mapOf("signed_curve25519:AAA" to SignedCurve25519Key("key-a"))).getOrThrow()
        val aliceDevice = alice.authentication.whoAmI().getOrThrow().deviceId!!
        val claimed = bob.keys.claimKeys(mapOf(aliceId to mapOf(aliceDevice to "signed_curve25519"))).getOrThrow()
        assertEquals("key-a", claimed.oneTimeKeys[aliceId]?.get(aliceDevice)?.values?.single()?.key)
    }

    @Test
    fun deletingADeviceAsksForThePassword() = runBlocking {
        val (alice, _) = register("alice")
        val other = api()
        val second = other.authentication.login(IdentifierType.User("alice"), "secret").getOrThrow()
        // Deleting a device needs UIA, and for a user with a password userFlows offers the
        // m.login.password stage.
        val step = alice.devices.deleteDevice(second.deviceId).getOrThrow() as UIA.Step
        assertTrue(step.state.flows.any { "m.login.password" in it.stages })
        val wrong = step.authenticate(AuthenticationRequest.Password(IdentifierType.User("alice"), "wrong"))
        // A wrong password may give either a failure or another step; in both cases it must not be
        // a success.
        assertFalse(wrong.getOrNull() is UIA.Success)
        val done = step.authenticate(AuthenticationRequest.Password(IdentifierType.User("alice"), "secret"))
        assertTrue(done.getOrThrow() is UIA.Success)
        assertFalse(alice.devices.getDevices().getOrThrow().any { it.deviceId == second.deviceId })
        other.baseClient.accessToken.value = second.accessToken
        // The second login's token belonged to the deleted device, so it no longer authenticates.
        assertEquals(HttpStatusCode.Unauthorized, (other.authentication.whoAmI().exceptionOrNull() as MatrixServerException).statusCode)
    }
}
