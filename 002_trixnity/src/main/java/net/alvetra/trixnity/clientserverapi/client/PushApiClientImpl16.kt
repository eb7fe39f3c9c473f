package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

// Decodes the response body (as text when JSON is forced, else via the client's body conversion)
// and passes the result on to the response handler.
private fun decodingResponseHandler(
    client: MatrixApiClient,
    forceJson: Boolean,
    responseSerializer: KSerializer<Unit>?,
    responseHandler: suspend (Unit) -> Unit,
): suspend (HttpResponse) -> Unit = { response ->
    val responseBody: Unit =
        if (forceJson) client.json.decodeFromString(responseSerializer ?: Unit.serializer(), response.bodyAsText())
        else if (responseSerializer == null) response.body<Unit>()
        else client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
    responseHandler(responseBody)
}
