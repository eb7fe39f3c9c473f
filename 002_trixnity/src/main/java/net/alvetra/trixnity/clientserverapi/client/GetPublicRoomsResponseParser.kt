/*
 * Decodes an HTTP response into a GetPublicRoomsResponse, then passes the decoded value through
 * the caller's handler, whose result is returned.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.GetPublicRoomsResponse

public suspend inline fun MatrixApiClient.parseGetPublicRoomsResponse(
    response: HttpResponse,
    responseHandler: suspend (GetPublicRoomsResponse) -> GetPublicRoomsResponse,
    forceJson: Boolean,
    responseSerializer: KSerializer<GetPublicRoomsResponse>?
): GetPublicRoomsResponse {
    // With forceJson, the body text is decoded by the client's json, using the given serializer or
    // else the default generated one.
    val body = if (forceJson) {
        json.decodeFromString<GetPublicRoomsResponse>(
            responseSerializer ?: GetPublicRoomsResponse.serializer(),
            response.bodyAsText()
        )
    } else {
        if (responseSerializer != null) {
            // a custom serializer decodes from the raw JSON tree
            json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        } else {
            // Without forceJson or a custom serializer, decoding is left to the HTTP client's own
            // body conversion.
            response.body<GetPublicRoomsResponse>()
        }
    }
    return responseHandler(body)
}
