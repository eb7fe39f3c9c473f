/*
 * Decoder for a knock-by-id response that is itself a suspend (HttpResponse) ->
 * KnockRoom.Response, so it can be handed on as a plain function. The settings are fixed at
 * construction, and every invoke decodes one body by forced text, ktor conversion or a serializer
 * over a JsonElement.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.KnockRoom

/**
 * Decodes a [KnockRoom.Response], as JSON text when [forceJson] is set, and passes it to [responseHandler].
 */
class KnockRoomByIdResponseDecoder(
    private val responseHandler: suspend (KnockRoom.Response) -> KnockRoom.Response,
    private val forceJson: Boolean,
    private val baseClient: MatrixApiClient,
    private val responseSerializer: KSerializer<KnockRoom.Response>?
) : suspend (HttpResponse) -> KnockRoom.Response {
    override suspend fun invoke(response: HttpResponse): KnockRoom.Response {
        val data = if (forceJson) {
            // A serializer passed with forceJson replaces KnockRoom.Response.serializer() on the
            // text path.
            baseClient.json.decodeFromString(responseSerializer ?: KnockRoom.Response.serializer(), response.bodyAsText())
        } else if (responseSerializer == null) {
            response.body<KnockRoom.Response>()
        } else {
            baseClient.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
        // The result is whatever the handler returns, not necessarily the decoded data.
        return responseHandler(data)
    }
}
