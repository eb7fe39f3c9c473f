package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.push.GetPushRuleEnabled

internal suspend fun handlePushRuleEnabledResponse(
    response: HttpResponse,
    responseHandler: suspend (GetPushRuleEnabled.Response) -> GetPushRuleEnabled.Response,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<GetPushRuleEnabled.Response>?,
): GetPushRuleEnabled.Response {
    val result = when {
        // Checked first, so forceJson wins even when a serializer is given; with none, the
        // generated Response serializer decodes the raw body text through client.json.
        forceJson -> client.json.decodeFromString(responseSerializer ?: GetPushRuleEnabled.Response.serializer(), response.bodyAsText())
        responseSerializer == null -> response.body<GetPushRuleEnabled.Response>()
        else -> client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
    }
    // The handler only receives the decoded value, whichever branch produced it.
    return responseHandler(result)
}
