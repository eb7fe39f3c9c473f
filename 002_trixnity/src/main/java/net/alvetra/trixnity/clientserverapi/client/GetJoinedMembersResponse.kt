/*
 * Decodes a GetJoinedMembers.Response from an HTTP response by the first matching route (forced
 * text JSON, Ktor's body(), or a custom serializer) and returns the value that responseHandler
 * produces from it.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.GetJoinedMembers

internal suspend fun getJoinedMembersResponse(
    response: HttpResponse,
    responseHandler: suspend (GetJoinedMembers.Response) -> GetJoinedMembers.Response,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<GetJoinedMembers.Response>?,
): GetJoinedMembers.Response {
    return if (forceJson) {
        // When forceJson is set, the body is read as text even if responseSerializer is null, and
        // the generated serializer is used instead.
        client.json.decodeFromString(responseSerializer ?: GetJoinedMembers.Response.serializer(), response.bodyAsText())
    } else if (responseSerializer == null) {
        response.body()
    } else {
        // Reached only when forceJson is false and a serializer is present.
        client.json.decodeFromJsonElement(responseSerializer, response.body())
    }.let { responseHandler(it) }
}
