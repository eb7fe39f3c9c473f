package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.core.ErrorResponse
import net.alvetra.trixnity.core.MatrixServerException
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoomApiClientImplTest {
    private val roomId = RoomId("!room:server")

    private fun client(handler: MockRequestHandler) = RoomApiClientImpl(
        MatrixClientServerApiBaseClient(
            baseUrl = Url("https://matrix.server"),
            accessToken = MutableStateFlow("token"),
            engine = MockEngine(handler),
        )
    )

    private val jsonHeaders = headersOf(HttpHeaders.ContentType, "application/json")

    @Test
    fun sendMessageEventPutsTheEncodedContentWithTheToken() = runBlocking {
        val result = client { request ->
            assertEquals(HttpMethod.Put, request.method)
            assertEquals("/_matrix/client/v3/rooms/!room:server/send/m.room.message/txn1", request.url.encodedPath)
            assertEquals("Bearer token", request.headers[HttpHeaders.Authorization])
            val body = Json.decodeFromString<JsonObject>((request.body as TextContent).text)
            assertEquals(Json.decodeFromString<JsonObject>("""{"msgtype":"m.text","body":"hi"}"""), body)
            respond("""{"event_id":"${'$'}e1"}""", HttpStatusCode.OK, jsonHeaders)
        }.sendMessageEvent(roomId, RoomMessageEventContent.Text("hi"), txnId = "txn1")
        assertEquals(EventId("\$e1"), result.getOrThrow())
    }

    @Test
    fun getEventsDecodesTypedContents() = runBlocking {
        val result = client { request ->
            assertEquals("b", request.url.parameters["dir"])
            assertEquals("t1", request.url.parameters["from"])
            respond(
                """{"start":"t1","end":"t2","chunk":[{"type":"m.room.message","event_id":"${'$'}e1",
                    |"sender":"@alice:server","room_id":"!room:server","origin_server_ts":1,
                    |"content":{"msgtype":"m.text","body":"hello"}}]}""".trimMargin(),
                HttpStatusCode.OK,
                jsonHeaders,
            )
        }.getEvents(roomId, from = "t1").getOrThrow()
        assertEquals("t2", result.end)
        val event = result.chunk!!.single()
        assertEquals(UserId("@alice:server"), event.sender)
        assertEquals(RoomMessageEventContent.Text("hello"), event.content)
    }

    @Test
    fun forbiddenBecomesMatrixServerException() = runBlocking {
        val result = client {
            respond("""{"errcode":"M_FORBIDDEN","error":"not in room"}""", HttpStatusCode.Forbidden, jsonHeaders)
        }.leaveRoom(roomId)
        val exception = result.exceptionOrNull()
        assertTrue(exception is MatrixServerException)
        exception as MatrixServerException
        assertEquals(HttpStatusCode.Forbidden, exception.statusCode)
        assertEquals(ErrorResponse.FORBIDDEN, exception.errorResponse.errcode)
    }
}
