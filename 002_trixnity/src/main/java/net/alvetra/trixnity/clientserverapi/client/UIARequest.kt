/*
 * Implements user-interactive authentication on top of a send function. sendUIAEndpoint performs
 * one HTTP request, taking the method and auth requirement from the endpoint serializer's
 * annotations. It returns the reply JSON for a success or for a 401 that lists flows, and throws
 * for anything else. uiaRequest calls its send function and decodes any reply without flows as a
 * success. A reply with flows becomes a UIA.Step whose callback re-sends the body with an auth
 * object and recurses, so a multi-stage exchange chains one step at a time.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.accept
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.resources.href
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.MatrixUIAEndpoint
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.clientserverapi.model.uia.UIAState
import net.alvetra.trixnity.core.Auth
import net.alvetra.trixnity.core.AuthRequired
import net.alvetra.trixnity.core.ErrorResponse
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.MatrixServerException

/**
 * Sends [body] through [send], which answers the JSON of a success or of the 401 UIA step. A step
 * re-sends the same body with `auth` (the caller's [AuthenticationRequest] and the step's session).
 * An error body without flows (the request classes of device deletion hand every body back) is a 401.
 */
internal suspend fun <T> MatrixClientServerApiBaseClient.uiaRequest(
    body: JsonObject,
    send: suspend (JsonObject) -> JsonObject,
    decode: (JsonObject) -> T,
): UIA<T> {
    val answer = send(body)
    if (!answer.containsKey("flows")) {
        // An errcode without flows is thrown as a 401, whatever status the server actually gave.
        if (answer.containsKey("errcode"))
            throw MatrixServerException(
                HttpStatusCode.Unauthorized, json.decodeFromJsonElement(ErrorResponse.serializer(), answer)
            )
        return UIA.Success(decode(answer))
    }
    val state = json.decodeFromJsonElement(UIAState.serializer(), answer)
    return UIA.Step(state) { request ->
        runCatching {
            // For Fallback, the auth object holds only the session, if there is one.
            val auth = if (request == AuthenticationRequest.Fallback) JsonObject(emptyMap())
            else json.encodeToJsonElement(AuthenticationRequest.serializer(), request).jsonObject
            val session = state.session?.let { mapOf("session" to JsonPrimitive(it)) } ?: mapOf()
            // Adding the auth key replaces any auth from an earlier step, because the map plus
            // keeps the right-hand value.
            uiaRequest(JsonObject(body + ("auth" to JsonObject(auth + session))), send, decode)
        }
    }
}

/**
 * Sends [body] to a UIA [endpoint] and answers the JSON of a success or of a 401 with flows;
 * other errors throw [MatrixServerException].
 */
internal suspend fun <E : MatrixUIAEndpoint> MatrixClientServerApiBaseClient.sendUIAEndpoint(
    endpoint: E,
    endpointSerializer: KSerializer<E>,
    body: JsonObject,
): JsonObject {
    val annotations = endpointSerializer.descriptor.annotations
    // Without an HttpMethod annotation the request cannot be built, so IllegalArgumentException is
    // thrown.
    val method = annotations.filterIsInstance<HttpMethod>().firstOrNull()
        ?: throw IllegalArgumentException("matrix endpoint needs @Method annotation")
    val response = baseClient.request {
        href(baseClient.plugin(Resources).resourcesFormat, endpointSerializer, endpoint, url)
        // Endpoints without an Auth annotation require authentication.
        attributes.put(
            AuthRequired.attributeKey,
            annotations.filterIsInstance<Auth>().firstOrNull()?.required ?: AuthRequired.YES,
        )
        this.method = io.ktor.http.HttpMethod(method.type.name)
        endpoint.requestContentType?.let { contentType(it) }
        endpoint.responseContentType?.let { accept(it) }
        setBody(body)
    }
    val text = response.bodyAsText()
    // A body that is not a JSON object becomes null instead of throwing.
    val answer = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
    // A success with an empty or non-object body still yields an empty JsonObject.
    if (response.status.isSuccess()) return answer ?: JsonObject(emptyMap())
    if (response.status == HttpStatusCode.Unauthorized && answer?.containsKey("flows") == true) return answer
    // An error body that does not decode as an ErrorResponse becomes M_UNKNOWN with the raw body
    // text.
    val error = answer?.let { runCatching { json.decodeFromJsonElement(ErrorResponse.serializer(), it) }.getOrNull() }
        ?: ErrorResponse("M_UNKNOWN", text)
    throw MatrixServerException(response.status, error)
}
