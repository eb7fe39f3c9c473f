/*
 * Decodes an HTTP response into a SendEventResponse and hands it to a response handler. The
 * decoding path depends on forceJson and on whether a custom serializer is given.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.SendEventResponse

internal class RedactEventResponseDecoder(
    private val responseHandler: suspend (SendEventResponse) -> SendEventResponse,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<SendEventResponse>?,
) : suspend (HttpResponse) -> SendEventResponse {
    /**
     * forceJson decodes the body text with the given or default serializer. Otherwise Ktor
     * converts the body: directly when no serializer is set, or else into a JsonElement, a type
     * inferred from decodeFromJsonElement, which the serializer then decodes.
     */
    override suspend fun invoke(response: HttpResponse): SendEventResponse {
        return if (forceJson) {
            client.json.decodeFromString(
                responseSerializer ?: SendEventResponse.serializer(),
                response.bodyAsText()
            ).let { responseHandler(it) }
        } else {
            if (responseSerializer == null) {
                responseHandler(response.call.body())
            } else {
                client.json.decodeFromJsonElement(
                    responseSerializer,
                    response.call.body()
                ).let { responseHandler(it) }
            }
        }
    }
}
