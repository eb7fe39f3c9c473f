/*
 * Holds the decoding settings for a GetThreads.Response, so one object can be invoked on each
 * HttpResponse. Each call applies the same rules: forced JSON text first, then ktor's conversion
 * when no serializer is set, and otherwise the serializer over a JsonElement. It returns the
 * handler's result.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.GetThreads

internal class GetThreadsResponseDecoder(
    private val responseHandler: suspend (GetThreads.Response) -> GetThreads.Response,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<GetThreads.Response>?,
) {
    suspend operator fun invoke(httpResponse: HttpResponse): GetThreads.Response {
        return responseHandler(
            if (forceJson) {
                // A serializer given with forceJson takes precedence over the default, and this
                // path never builds a JsonElement.
                client.json.decodeFromString(responseSerializer ?: GetThreads.Response.serializer(), httpResponse.bodyAsText())
            } else {
                // without a custom serializer the HTTP client's content negotiation decodes the body
                if (responseSerializer == null) httpResponse.body<GetThreads.Response>()
                else client.json.decodeFromJsonElement(responseSerializer, httpResponse.body<JsonElement>())
            }
        )
    }
}
