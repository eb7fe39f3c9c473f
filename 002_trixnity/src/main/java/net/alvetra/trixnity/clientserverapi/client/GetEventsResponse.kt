/*
 * Decodes an HTTP response into a GetEvents.Response by one of three routes, then passes the
 * decoded value through responseHandler and returns what the handler gives back.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.GetEvents

internal suspend fun getEventsResponse(
    response: HttpResponse,
    responseHandler: suspend (GetEvents.Response) -> GetEvents.Response,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<GetEvents.Response>?,
): GetEvents.Response {
    return if (forceJson) {
        // Reads the raw body text and parses it with client.json, using the generated serializer
        // when no custom one is supplied.
        client.json.decodeFromString(responseSerializer ?: GetEvents.Response.serializer(), response.bodyAsText())
    } else if (responseSerializer == null) {
        response.body()
    } else {
        // The body is first received as a JSON element, and the custom serializer then decodes
        // that element.
        client.json.decodeFromJsonElement(responseSerializer, response.body())
    }.let { responseHandler(it) }
}
