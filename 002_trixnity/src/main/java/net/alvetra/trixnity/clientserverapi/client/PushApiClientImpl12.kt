package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.push.GetPushRules

internal suspend fun handlePushRulesResponse(
    response: HttpResponse,
    responseHandler: suspend (GetPushRules.Response) -> GetPushRules.Response,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<GetPushRules.Response>?,
): GetPushRules.Response {
    val result = when {
        // forceJson is checked before the null check; a null serializer then falls back to
        // GetPushRules.Response.serializer() on the body text.
        forceJson -> client.json.decodeFromString(responseSerializer ?: GetPushRules.Response.serializer(), response.bodyAsText())
        responseSerializer == null -> response.body<GetPushRules.Response>()
        else -> client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
    }
    // Decoding always completes before the handler is called.
    return responseHandler(result)
}
