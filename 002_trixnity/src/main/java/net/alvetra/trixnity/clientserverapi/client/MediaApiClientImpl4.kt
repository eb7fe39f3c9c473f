package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.media.Media

@Suppress("NAME_SHADOWING", "FunctionName", "LocalVariableName")
internal class MediaApiClientImpl4(
    private val responseHandler: (suspend (Media) -> Any?),
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<Media>?
) {
    // Decodes the response body as Media and hands it to the response handler.
    suspend operator fun invoke(response: HttpResponse): Any? {
        // forceJson wins and parses the raw text with client.json, whatever the content type.
        // Otherwise Ktor's body conversion decodes Media; with a serializer given, the body is
        // read as a JsonElement and decoded by it instead.
        val responseBody: Media =
            if (forceJson) client.json.decodeFromString<Media>(responseSerializer ?: serializer(), response.bodyAsText())
            else if (responseSerializer == null) response.body()
            else client.json.decodeFromJsonElement<Media>(responseSerializer, response.body<JsonElement>())
        return responseHandler.invoke(responseBody)
    }
}
