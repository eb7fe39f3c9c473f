/*
 * Decodes a JoinRoom.Response and returns what the handler makes of it. The order is fixed: forced
 * JSON parses the body text, a missing serializer defers to ktor's body conversion, and a custom
 * serializer otherwise maps a JsonElement.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.JoinRoom

internal suspend fun decodeJoinRoomResponse(
    response: HttpResponse,
    responseHandler: suspend (JoinRoom.Response) -> JoinRoom.Response,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<JoinRoom.Response>?,
): JoinRoom.Response {
    return when {
        forceJson -> {
            client.json.decodeFromString(responseSerializer ?: JoinRoom.Response.serializer(), response.bodyAsText())
        }

        responseSerializer == null -> {
            response.body<JoinRoom.Response>()
        }

        else -> {
            // Ktor first yields the body as a JsonElement, and only then does the custom
            // serializer map that tree to JoinRoom.Response.
            client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
    }.let {
        responseHandler(it)
    }
}
