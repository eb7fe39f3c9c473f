/*
 * Turns an HTTP response into presence event content and hands it to the caller's handler, whose
 * result is returned; forceJson and the optional serializer together pick one of three decode
 * paths.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.core.model.events.m.PresenceEventContent

suspend fun receivePresenceEventContent(
    response: HttpResponse,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<PresenceEventContent>?,
    responseHandler: suspend (PresenceEventContent) -> PresenceEventContent
): PresenceEventContent {
    // forceJson reads raw text and decodes it with the given or default serializer; without
    // forceJson, a null serializer leaves decoding to body(), and a given one decodes the body
    // taken as a JsonElement.
    return responseHandler(
        if (forceJson) client.json.decodeFromString(responseSerializer ?: PresenceEventContent.serializer(), response.bodyAsText())
        else if (responseSerializer == null) response.body()
        else client.json.decodeFromJsonElement(responseSerializer, response.body())
    )
}
