package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.MatrixServerException
import net.alvetra.trixnity.core.model.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UserApiClientImplTest {
    private val requests = mutableListOf<Pair<HttpRequestData, JsonElement?>>()

    private fun api(answer: MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) =
        MatrixClientServerApiClientImpl(
            MatrixClientServerApiBaseClient(
                Url("https://matrix.example.org"),
                engine = MockEngine { request ->
                    val text = (request.body as? OutgoingContent.ByteArrayContent)?.bytes()?.decodeToString()
                    requests += request to text?.let { Json.parseToJsonElement(it) }
                    answer(request)
                },
            )
        )

    private fun MockRequestHandleScope.json(text: String, status: HttpStatusCode = HttpStatusCode.OK) =
        respond(text, status, headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()))

    @Test
    fun loginWithPasswordPostsTheIdentifierAndReturnsTheToken() = runBlocking {
        val api = api { json("""{"user_id":"@alice:example.org","access_token":"token1","device_id":"DEV"}""") }

        val login = api.authentication.login(IdentifierType.User("alice"), password = "secret").getOrThrow()

        assertEquals("token1", login.accessToken)
        assertEquals(UserId("@alice:example.org"), login.userId)
        val (request, body) = requests.single()
        assertEquals(HttpMethod.Post, request.method)
        assertEquals("/_matrix/client/v3/login", request.url.encodedPath)
        assertEquals(
            Json.parseToJsonElement(
                """{"type":"m.login.password","identifier":{"type":"m.id.user","user":"alice"},"password":"secret"}"""
            ),
            body,
        )
    }

    @Test
    fun deletingADeviceAnswersTheUiaStepWithThePassword() = runBlocking {
        val api = api { request ->
            if (request.body.contentLength == 2L) json(
                """{"flows":[{"stages":["m.login.password"]}],"params":{},"session":"s1"}""",
                HttpStatusCode.Unauthorized,
            )
            else json("{}")
        }

        val step = api.devices.deleteDevice("OLD").getOrThrow()
        assertTrue(step is UIA.Step)
        step as UIA.Step
        assertEquals(listOf("m.login.password"), step.state.flows.single().stages)
        val done = step.authenticate(
            AuthenticationRequest.Password(IdentifierType.User("@alice:example.org"), "secret")
        ).getOrThrow()

        assertEquals(UIA.Success(Unit), done)
        assertEquals(listOf(HttpMethod.Delete, HttpMethod.Delete), requests.map { it.first.method })
        assertEquals("/_matrix/client/v3/devices/OLD", requests.last().first.url.encodedPath)
        assertEquals(
            Json.parseToJsonElement(
                """{"auth":{"type":"m.login.password","identifier":{"type":"m.id.user","user":"@alice:example.org"},
                    "password":"secret","session":"s1"}}"""
            ),
            requests.last().second,
        )
    }

    @Test
    fun unknownTokenIsAFailedResult() = runBlocking {
        val api = api { json("""{"errcode":"M_UNKNOWN_TOKEN","error":"gone"}""", HttpStatusCode.Unauthorized) }

        val exception = api.authentication.whoAmI().exceptionOrNull()

        assertTrue(exception is MatrixServerException)
        exception as MatrixServerException
        assertEquals(HttpStatusCode.Unauthorized, exception.statusCode)
        assertEquals("M_UNKNOWN_TOKEN", exception.errorResponse.errcode)
    }
}
