package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.users.GetAvatarUrl

internal suspend fun <RETURN> MatrixApiClient.userApiClientImpl4(
    response: HttpResponse,
    responseHandler: (suspend (GetAvatarUrl.Response) -> RETURN),
    forceJson: Boolean,
    responseSerializer: KSerializer<GetAvatarUrl.Response>?
): RETURN {
    // Three decoding paths: forceJson decodes the body text with json whatever its Content-Type;
    // with no serializer, the HTTP client's body<T>() decodes; otherwise the body is read as a
    // JsonElement and then decoded.
    val error = if (forceJson) json.decodeFromString(responseSerializer ?: GetAvatarUrl.Response.serializer(), response.bodyAsText())
    else if (responseSerializer == null) response.body<GetAvatarUrl.Response>()
    else json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
    return responseHandler(error)
}
