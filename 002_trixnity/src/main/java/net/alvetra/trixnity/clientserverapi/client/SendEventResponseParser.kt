/*
 * Decodes an HTTP response body and passes the decoded value to responseHandler, returning
 * whatever that handler yields. With forceJson set, the raw text is decoded with client.json.
 * Otherwise Ktor's body conversion is used, and client.json is applied afterwards only when
 * responseSerializer is given.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.SendEventResponse

class SendEventResponseParser(
    private val responseHandler: suspend (Any?) -> SendEventResponse,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<*>?
) : suspend (HttpResponse) -> SendEventResponse {
    override suspend fun invoke(response: HttpResponse): SendEventResponse {
        // Reading the body as text bypasses Ktor's conversion, so client.json's settings alone
        // control decoding.
        val result = if (forceJson) client.json.decodeFromString(
            responseSerializer ?: SendEventResponse.serializer(),
            response.bodyAsText()
        )
        else {
            // A supplied serializer cannot be passed to body, so the body is read as a JsonElement
            // and decoded from there.
            if (responseSerializer == null) response.body<SendEventResponse>()
            else client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
        return responseHandler(result)
    }
}
