/*
 * Keeps the settings for decoding an invite response, whose value is Unit, and applies them on
 * each invoke. The body is read as text when JSON is forced, and otherwise through ktor or a
 * custom serializer over a JsonElement. The handler's Unit is returned.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

internal class InviteUserResponseDecoder(
    private val responseHandler: suspend (Unit) -> Unit,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<Unit>?,
) {
    suspend operator fun invoke(httpResponse: HttpResponse) {
        return responseHandler(
            if (forceJson) {
                // Unit.serializer() is used when no serializer is given, so forced text still goes
                // through client.json.
                client.json.decodeFromString(responseSerializer ?: Unit.serializer(), httpResponse.bodyAsText())
            } else {
                // without a custom serializer the HTTP client's content negotiation decodes the body
                if (responseSerializer == null) httpResponse.body<Unit>()
                else client.json.decodeFromJsonElement(responseSerializer, httpResponse.body<JsonElement>())
            }
        )
    }
}
