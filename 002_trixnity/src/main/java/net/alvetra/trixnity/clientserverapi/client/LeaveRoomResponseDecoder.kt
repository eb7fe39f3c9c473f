/*
 * Decoder for an empty leave response, usable directly as a suspend (HttpResponse) -> Unit. Each
 * invoke decodes the body to Unit by forced text, ktor conversion or a custom serializer over a
 * JsonElement, then returns the handler's Unit.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

/**
 * Decodes an empty response body, as JSON text when [forceJson] is set, and passes it to [responseHandler].
 */
class LeaveRoomResponseDecoder(
    private val responseHandler: suspend (Unit) -> Unit,
    private val forceJson: Boolean,
    private val baseClient: MatrixApiClient,
    private val responseSerializer: KSerializer<Unit>?
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        val data = if (forceJson) {
            // With no serializer, Unit.serializer() is used, so forced text is still parsed by
            // client.json.
            baseClient.json.decodeFromString(responseSerializer ?: Unit.serializer(), response.bodyAsText())
        } else if (responseSerializer == null) {
            response.body<Unit>()
        } else {
            baseClient.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
        return responseHandler(data)
    }
}
