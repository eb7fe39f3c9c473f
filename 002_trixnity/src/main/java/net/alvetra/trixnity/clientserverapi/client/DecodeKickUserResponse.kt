/*
 * Decodes a response whose value is Unit, passes it to the handler and returns the handler's Unit.
 * The three branches match the other decoders: forced text decoding, ktor's own body conversion,
 * or a custom serializer over a JsonElement.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

internal suspend fun decodeKickUserResponse(
    response: HttpResponse,
    responseHandler: suspend (Unit) -> Unit,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<Unit>?,
): Unit {
    return when {
        forceJson -> {
            // Without a custom serializer, forceJson falls back to Unit.serializer(), so the text still goes
            // through client.json.
            client.json.decodeFromString(responseSerializer ?: Unit.serializer(), response.bodyAsText())
        }

        responseSerializer == null -> {
            // client.json is not involved here; the HTTP client's body conversion alone yields the
            // Unit.
            response.body<Unit>()
        }

        else -> {
            client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
    }.let {
        responseHandler(it)
    }
}
