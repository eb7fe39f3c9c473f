package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

internal suspend fun <RETURN> MatrixApiClient.userApiClientImpl26(
    response: HttpResponse,
    responseHandler: (suspend (Unit) -> RETURN),
    forceJson: Boolean,
    responseSerializer: KSerializer<Unit>?
): RETURN {
    // With forceJson the raw body text is decoded by this client's json regardless of content
    // negotiation; if no serializer is given, Unit's own serializer is used.
    val error = if (forceJson) json.decodeFromString(responseSerializer ?: Unit.serializer(), response.bodyAsText())
    else if (responseSerializer == null) response.body<Unit>()
    else json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
    return responseHandler(error)
}
