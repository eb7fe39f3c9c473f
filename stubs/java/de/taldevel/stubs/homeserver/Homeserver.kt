/** Part of the Matrix homeserver stand-in used for tests and the start command (not a product): the server and its main. */
package de.taldevel.stubs.homeserver

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.parseQueryString
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun settingPort(): Int = System.getProperty("homeserver.port")?.toIntOrNull() ?: 8008
private fun settingName(): String = System.getProperty("homeserver.name") ?: "localhost"
private fun settingTokens(): Set<String> =
    System.getProperty("homeserver.registrationTokens")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
        ?: emptySet()

/** An in-memory Matrix homeserver (client-server API) on 127.0.0.1; [port] 0 binds any free port. */
class Homeserver(
    port: Int = settingPort(),
    serverName: String = settingName(),
    registrationTokens: Set<String> = settingTokens(),
) {
    private val requestedPort = port
    private val state = ServerState(serverName, registrationTokens)
    private var server: EmbeddedServer<*, *>? = null
    private var boundPort = port

    /** The bound port (the real one after [start] when 0 was asked for). */
    val port: Int get() = boundPort
    val baseUrl: String get() = "http://127.0.0.1:$boundPort"

    fun start(): Homeserver {
        if (server != null) return this
        state.scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val engine = embeddedServer(CIO, port = requestedPort, host = "127.0.0.1") {
            routing { allRoutes(state) }
        }
        engine.start(wait = false)
        boundPort = runBlocking { engine.engine.resolvedConnectors().first().port }
        state.baseUrl = baseUrl
        server = engine
        return this
    }

    fun stop() {
        state.scope.cancel()
        server?.stop(0, 1000)
        server = null
    }
}

/** Runs the stand-in alone until the process ends. */
fun main() {
    val homeserver = Homeserver().start()
    Runtime.getRuntime().addShutdownHook(Thread { homeserver.stop() })
    println("Matrix homeserver stand-in listening on ${homeserver.baseUrl}")
    Thread.currentThread().join()
}

internal const val C3 = "/_matrix/client/v3"
internal const val C1 = "/_matrix/client/v1"
internal const val M3 = "/_matrix/media/v3"

/** Whether an endpoint needs an access token. */
internal enum class Access { TOKEN, OPTIONAL, NONE }

/** Raw answers: bytes with headers, an HTML page, or a 302 redirect. */
internal sealed interface Out
internal class BytesOut(val bytes: ByteArray, val type: String, val headers: Map<String, String>) : Out
internal class HtmlOut(val html: String) : Out
internal class RedirectOut(val url: String) : Out

/** One request: its body (Json object or form fields), raw bytes, path and query parameters and caller. */
internal class Req(
    val s: ServerState,
    val call: ApplicationCall,
    val body: JsonObject,
    val bytes: ByteArray?,
    val caller: Caller?,
) {
    val me: User get() = caller?.user ?: throw MatrixError(401, "M_MISSING_TOKEN", "Missing access token")
    val self: Caller get() = caller ?: throw MatrixError(401, "M_MISSING_TOKEN", "Missing access token")
    fun path(name: String): String = call.parameters[name] ?: throw missingParam("Missing $name")
    fun query(name: String): String? = call.request.queryParameters[name]
    fun header(name: String): String? = call.request.headers[name]

    /** The user of the path, which must be the caller. */
    fun ownUser(name: String = "userId"): User {
        if (path(name) != me.id) throw forbidden("You may only do this for yourself")
        return me
    }
}

private fun ApplicationCall.accessToken(): String? =
    request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        ?: request.queryParameters["access_token"]

/** Reads the body and resolves the caller (under the state's lock). */
internal suspend fun ServerState.prepare(call: ApplicationCall, access: Access, rawBody: Boolean): Req {
    var body = emptyJson
    var bytes: ByteArray? = null
    if (call.request.httpMethod != HttpMethod.Get) {
        if (rawBody) {
            bytes = call.receive<ByteArray>()
        } else {
            val text = call.receiveText()
            body = when {
                text.isBlank() -> emptyJson
                !text.trimStart().startsWith("{") && call.request.contentType().match(ContentType.Application.FormUrlEncoded) ->
                    JsonObject(parseQueryString(text).entries().associate { it.key to JsonPrimitive(it.value.firstOrNull() ?: "") })
                else -> runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                    ?: throw MatrixError(400, "M_NOT_JSON", "The body is not a Json object")
            }
        }
    }
    val token = call.accessToken()
    val caller = synchronized(this) {
        when {
            access == Access.NONE -> null
            token == null && access == Access.OPTIONAL -> null
            token == null -> throw MatrixError(401, "M_MISSING_TOKEN", "Missing access token")
            else -> {
                val (userId, deviceId) = tokens[token]
                    ?: throw MatrixError(401, "M_UNKNOWN_TOKEN", "Unknown access token", jo("soft_logout" to false))
                val user = users.getValue(userId)
                val device = user.devices.getValue(deviceId)
                device.lastSeen = now()
                Caller(user, device, token)
            }
        }
    }
    return Req(this, call, body, bytes, caller)
}

/** Answers with the handler's result, or with the Matrix error it threw. */
internal suspend fun ApplicationCall.answer(block: suspend () -> Any) {
    val result = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: MatrixError) {
        respondText(e.body().toString(), ContentType.Application.Json, HttpStatusCode.fromValue(e.status))
        return
    } catch (e: Exception) {
        e.printStackTrace()
        val error = jo("errcode" to "M_UNKNOWN", "error" to (e.message ?: e.toString()))
        respondText(error.toString(), ContentType.Application.Json, HttpStatusCode.InternalServerError)
        return
    }
    when (result) {
        is BytesOut -> {
            result.headers.forEach { (name, value) -> response.header(name, value) }
            val type = runCatching { ContentType.parse(result.type) }.getOrDefault(ContentType.Application.OctetStream)
            respondBytes(result.bytes, type)
        }
        is HtmlOut -> respondText(result.html, ContentType.Text.Html)
        is RedirectOut -> respondRedirect(result.url, permanent = false)
        else -> respondText(result.toString(), ContentType.Application.Json)
    }
}

/** An endpoint whose handler runs under the state's lock and returns a Json object or an [Out]. */
internal fun Route.api(
    s: ServerState,
    method: HttpMethod,
    path: String,
    access: Access = Access.TOKEN,
    rawBody: Boolean = false,
    handler: Req.() -> Any,
) {
    route(path, method) {
        handle {
            call.answer {
                val req = s.prepare(call, access, rawBody)
                synchronized(s) { req.handler() }
            }
        }
    }
}

internal val Get = HttpMethod.Get
internal val Post = HttpMethod.Post
internal val Put = HttpMethod.Put
internal val Delete = HttpMethod.Delete

private fun Route.allRoutes(s: ServerState) {
    api(s, Get, "/.well-known/matrix/client", Access.NONE) { jo("m.homeserver" to jo("base_url" to s.baseUrl)) }
    api(s, Get, "/_matrix/client/versions", Access.NONE) {
        jo("versions" to listOf("r0.6.1") + (1..12).map { "v1.$it" }, "unstable_features" to emptyMap<String, Any>())
    }
    accountRoutes(s)
    roomRoutes(s)
    syncRoutes(s)
    keyRoutes(s)
    mediaRoutes(s)
    pushRoutes(s)
    // Any request that no endpoint above takes gets 404 M_UNRECOGNIZED here, and that includes a
    // known path asked with a method it lacks. The Matrix spec instead answers an unsupported
    // method on a known endpoint with 405 M_UNRECOGNIZED.
    route("{...}") {
        handle {
            val error = jo("errcode" to "M_UNRECOGNIZED", "error" to "Unrecognized request")
            call.respondText(error.toString(), ContentType.Application.Json, HttpStatusCode.NotFound)
        }
    }
}
