/*
 * Sends client-server API calls over a ktor HttpClient built by createHttpClient, with resource
 * URLs, JSON content negotiation, timeouts and a MatrixAuth plugin. request reads the HTTP method
 * and auth need from the endpoint serializer's annotations, and stores the auth need as a request
 * attribute. The plugin later reads that attribute to add a bearer token from accessToken, whose
 * value is read anew on each request. Answers that are not 2xx become MatrixServerException before
 * decode runs. The plugin also turns bodies requested as Media into Media objects.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.resources.href
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.reflect.TypeInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.media.Media
import net.alvetra.trixnity.core.Auth
import net.alvetra.trixnity.core.AuthRequired
import net.alvetra.trixnity.core.ErrorResponse
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.MatrixServerException
import net.alvetra.trixnity.core.serialization.createMatrixJson

/**
 * The HTTP client of the client-server API: endpoints are ktor resources whose serializers carry
 * [HttpMethod] and [Auth]; the access token goes with every request whose endpoint asks for it,
 * and error answers become [MatrixServerException].
 */
class MatrixClientServerApiBaseClient(
    val baseUrl: Url,
    json: Json = createMatrixJson(),
    val accessToken: MutableStateFlow<String?> = MutableStateFlow(null),
    engine: HttpClientEngine = OkHttp.create(),
) : MatrixApiClient(createHttpClient(baseUrl, json, accessToken, engine), json) {

    /** Sends [endpoint] with [body], [requestBuilder] applied last, and decodes a successful answer with [decode]. */
    suspend fun <E, R> request(
        endpoint: E,
        endpointSerializer: KSerializer<E>,
        body: Any? = null,
        bodyType: TypeInfo? = null,
        requestBuilder: HttpRequestBuilder.() -> Unit = {},
        decode: suspend (HttpResponse) -> R,
    ): R {
        val annotations = endpointSerializer.descriptor.annotations
        // Fails before anything is sent when the serializer's descriptor has no HttpMethod
        // annotation.
        val method = annotations.filterIsInstance<HttpMethod>().firstOrNull()
            ?: throw IllegalArgumentException("matrix endpoint needs @Method annotation")
        val response = baseClient.request {
            // Path and query come from the endpoint's fields through the Resources format,
            // relative to the baseUrl set by defaultRequest.
            href(baseClient.plugin(Resources).resourcesFormat, endpointSerializer, endpoint, url)
            // An endpoint without an Auth annotation counts as AuthRequired.YES here.
            attributes.put(
                AuthRequired.attributeKey,
                annotations.filterIsInstance<Auth>().firstOrNull()?.required ?: AuthRequired.YES
            )
            this.method = io.ktor.http.HttpMethod(method.type.name)
            // OutgoingContent, such as media bytes, is sent as is with its own content type; any
            // other body is sent as JSON and needs bodyType.
            when (body) {
                null -> {}
                is OutgoingContent -> setBody(body)
                else -> {
                    contentType(ContentType.Application.Json)
                    setBody(body, requireNotNull(bodyType) { "a body needs its type" })
                }
            }
            // Runs last, so it can override the method, URL, body or headers set above.
            requestBuilder()
        }
        // For example, a 502 with an HTML page gives ErrorResponse("M_UNKNOWN", that HTML),
        // because the text does not parse as an error.
        if (!response.status.isSuccess()) {
            val text = response.bodyAsText()
            val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), text) }
                .getOrElse { ErrorResponse("M_UNKNOWN", text) }
            throw MatrixServerException(response.status, error)
        }
        return decode(response)
    }
}

private fun createHttpClient(
    baseUrl: Url,
    json: Json,
    accessToken: MutableStateFlow<String?>,
    engine: HttpClientEngine,
) = HttpClient(engine) {
    install(Resources)
    install(ContentNegotiation) { json(json) }
    // Both limits are 120 000 ms, that is two minutes for the whole request and two minutes of
    // socket inactivity.
    install(HttpTimeout) {
        requestTimeoutMillis = 120_000
        socketTimeoutMillis = 120_000
    }
    defaultRequest { url(baseUrl.toString()) }
    install(createClientPlugin("MatrixAuth") {
        onRequest { request, _ ->
            val required = request.attributes.getOrNull(AuthRequired.attributeKey) ?: AuthRequired.NO
            // Requests made outside request carry no attribute, so they get no token; a null token
            // also means no header is sent.
            val token = accessToken.value
            if (required != AuthRequired.NO && token != null) request.bearerAuth(token)
        }
        // Returning null leaves every other requested type to the usual conversion; Media wraps
        // the raw body channel together with the response headers.
        transformResponseBody { response, content, requestedType ->
            if (requestedType.type != Media::class) null
            else Media(
                content = content,
                contentLength = response.contentLength(),
                contentType = response.contentType(),
                contentDisposition = response.headers[HttpHeaders.ContentDisposition],
            )
        }
    })
}
