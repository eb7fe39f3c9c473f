package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

/**
 * Decodes the response body and passes it to [responseHandler]: from the body text when [forceJson] is set,
 * as [Unit] when there is no [responseSerializer], otherwise through a [JsonElement].
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> MatrixApiClient.unbanUserResponseDecoder(
    responseHandler: suspend (T) -> Unit,
    forceJson: Boolean,
    responseSerializer: KSerializer<T>?,
): suspend (HttpResponse) -> Unit = { response ->
    val decoded: T = when {
        // Checked first, so it applies even without a serializer. The raw text is parsed with this
        // client's json, and the Unit serializer is the fallback, so the body must still parse as
        // JSON.
        forceJson -> json.decodeFromString(
            (responseSerializer ?: Unit.serializer()) as DeserializationStrategy<T>,
            response.bodyAsText()
        )
        // The cast is unchecked. It holds only when T is Unit, which a missing serializer is taken
        // to mean. Ktor reads the body as Unit.
        responseSerializer == null -> response.body<Unit>() as T
        else -> json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
    }
    responseHandler(decoded)
}
