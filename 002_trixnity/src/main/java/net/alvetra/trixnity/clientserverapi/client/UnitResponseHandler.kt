/*
 * Decodes an HTTP response body and passes the decoded value to responseHandler, returning nothing
 * to the caller. With forceJson set, the raw text is decoded with client.json. Otherwise Ktor's
 * body conversion is used, and client.json is applied to a JsonElement only when
 * responseSerializer is given.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

class UnitResponseHandler(
    private val responseHandler: suspend (Any?) -> Unit,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<*>?
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        val result = if (forceJson) {
            client.json.decodeFromString(
                responseSerializer ?: Unit.serializer(),
                response.bodyAsText()
            )
        } else {
            if (responseSerializer == null) response.body<Unit>()
            else client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
        // The handler receives Unit when no serializer is supplied, or whatever the supplied
        // serializer decoded.
        responseHandler(result)
    }
}
