package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.push.GetPushers

internal suspend fun handlePushersResponse(
    response: HttpResponse,
    responseHandler: suspend (GetPushers.Response) -> GetPushers.Response,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<GetPushers.Response>?,
): GetPushers.Response {
    val result = when {
        // forceJson is checked before the null check; a null serializer then falls back to
        // GetPushers.Response.serializer() on the body text.
        forceJson -> client.json.decodeFromString(responseSerializer ?: GetPushers.Response.serializer(), response.bodyAsText())
        responseSerializer == null -> response.body<GetPushers.Response>()
        else -> client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
    }
    // Decoding always completes before the handler is called.
    return responseHandler(result)
}
