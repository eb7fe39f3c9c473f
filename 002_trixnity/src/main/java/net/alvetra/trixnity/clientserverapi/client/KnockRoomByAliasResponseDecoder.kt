/*
 * Decodes a knock response and hands it on. The class implements the suspend function type, so an
 * instance can be passed wherever a suspend (HttpResponse) -> KnockRoom.Response is expected. The
 * constructor fixes the settings once, and each invoke applies them to one response.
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
class KnockRoomByAliasResponseDecoder(
    private val responseHandler: suspend (KnockRoom.Response) -> KnockRoom.Response,
    private val forceJson: Boolean,
    private val baseClient: MatrixApiClient,
    private val responseSerializer: KSerializer<KnockRoom.Response>?
) : suspend (HttpResponse) -> KnockRoom.Response {
    override suspend fun invoke(response: HttpResponse): KnockRoom.Response {
        val data = if (forceJson) {
            baseClient.json.decodeFromString(responseSerializer ?: KnockRoom.Response.serializer(), response.bodyAsText())
        } else if (responseSerializer == null) {
            // Without a custom serializer, the HTTP client's body conversion builds the response.
            response.body<KnockRoom.Response>()
        } else {
            // The body is first read as a JsonElement tree, which the custom serializer then maps.
            baseClient.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
        return responseHandler(data)
    }
}
