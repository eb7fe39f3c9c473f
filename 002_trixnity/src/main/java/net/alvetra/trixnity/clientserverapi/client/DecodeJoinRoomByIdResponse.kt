/*
 * Turns an HTTP response into a JoinRoom.Response and returns the handler's result. The branches
 * are tried in order: forced JSON decodes the body text, no serializer leaves the work to ktor's
 * body conversion, and otherwise the custom serializer reads a JsonElement tree.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.JoinRoom

internal suspend fun decodeJoinRoomByIdResponse(
    response: HttpResponse,
    responseHandler: suspend (JoinRoom.Response) -> JoinRoom.Response,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<JoinRoom.Response>?,
): JoinRoom.Response {
    return when {
        // This branch is checked first, so a serializer given together with forceJson is applied
        // to the raw text, not to a tree.
        forceJson -> {
            client.json.decodeFromString(responseSerializer ?: JoinRoom.Response.serializer(), response.bodyAsText())
        }

        responseSerializer == null -> {
            response.body<JoinRoom.Response>()
        }

        else -> {
            client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
    }.let {
        responseHandler(it)
    }
}
