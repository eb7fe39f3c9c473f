/*
 * Turns an HTTP response into a ClaimKeys.Response and hands it to the caller's handler, whose
 * result is returned. The decoding path depends on forceJson and on whether a custom serializer
 * was supplied.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.keys.ClaimKeys

internal suspend fun <R> claimKeysResponseParser(
    response: HttpResponse,
    responseHandler: suspend (ClaimKeys.Response) -> R,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<ClaimKeys.Response>?
): R {
    val responseResult = if (forceJson) {
        client.json.decodeFromString(
            responseSerializer ?: ClaimKeys.Response.serializer(),
            response.bodyAsText()
        )
    } else {
        // Without a serializer, Ktor's body conversion yields the value. With one, the body is
        // read as a JsonElement and decoded by the client's Json.
        if (responseSerializer == null) {
            response.body() as ClaimKeys.Response
        } else {
            client.json.decodeFromJsonElement(responseSerializer, response.body() as JsonElement)
        }
    }
    return responseHandler(responseResult)
}
