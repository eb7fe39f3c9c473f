/*
 * Reads a GetRelationsResponse out of an HTTP response and returns what the handler gives back.
 * Being an inline extension on MatrixApiClient, it uses json without a client parameter. The body
 * is decoded as forced text, as a JsonElement through a custom serializer, or by ktor alone.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsResponse

public suspend inline fun MatrixApiClient.parseGetRelationsByRelationTypeResponse(
    response: HttpResponse,
    responseHandler: suspend (GetRelationsResponse) -> GetRelationsResponse,
    forceJson: Boolean,
    responseSerializer: KSerializer<GetRelationsResponse>?
): GetRelationsResponse {
    val body = if (forceJson) {
        // With forceJson set, the default serializer is used only when none is given.
        json.decodeFromString<GetRelationsResponse>(
            responseSerializer ?: GetRelationsResponse.serializer(),
            response.bodyAsText()
        )
    } else {
        if (responseSerializer != null) {
            // a custom serializer decodes from the raw JSON tree
            json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        } else {
            response.body<GetRelationsResponse>()
        }
    }
    // The handler's value, not the decoded body, is returned.
    return responseHandler(body)
}
