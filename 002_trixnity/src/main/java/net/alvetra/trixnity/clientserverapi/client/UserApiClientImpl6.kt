package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.users.GetDisplayName

internal suspend fun <RETURN> MatrixApiClient.userApiClientImpl6(
    response: HttpResponse,
    responseHandler: (suspend (GetDisplayName.Response) -> RETURN),
    forceJson: Boolean,
    responseSerializer: KSerializer<GetDisplayName.Response>?
): RETURN {
    // forceJson reads the body as text and decodes it with json whatever the Content-Type.
    // Otherwise a given serializer decodes a parsed JsonElement, and without one body<T>()
    // decides.
    val error = if (forceJson) json.decodeFromString(responseSerializer ?: GetDisplayName.Response.serializer(), response.bodyAsText())
    else if (responseSerializer == null) response.body<GetDisplayName.Response>()
    else json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
    return responseHandler(error)
}
