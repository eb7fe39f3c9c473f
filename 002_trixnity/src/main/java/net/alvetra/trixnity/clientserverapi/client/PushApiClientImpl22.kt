package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

/**
 * Decodes an HttpResponse into Unit and passes it to responseHandler, whose result becomes this
 * call's result.
 */
class PushApiClientImpl22(
    private val responseHandler: suspend (Unit) -> Unit,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<Unit>?,
) : suspend (HttpResponse) -> Unit {
    /**
     * Without forceJson, a given serializer decodes the body read as JsonElement. Otherwise Ktor's
     * typed body conversion is used, and a null body makes the cast throw.
     */
    override suspend operator fun invoke(
        httpResponse: HttpResponse,
    ): Unit {
        // forceJson decodes the plain body text with the client's Json instance
        val responseContent = if (forceJson) {
            // forceJson takes precedence over responseSerializer. Unit.serializer() is used when
            // no serializer was given.
            client.json.decodeFromString(
                responseSerializer ?: Unit.serializer(),
                httpResponse.bodyAsText()
            )
        } else if (responseSerializer == null) httpResponse.call.bodyNullable(
            typeInfo<Unit>()
        ) as Unit else client.json.decodeFromJsonElement(
            responseSerializer,
            httpResponse.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement
        )
        return responseHandler(responseContent)
    }
}
