package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.push.GetNotifications

/**
 * Decodes an HttpResponse into GetNotifications.Response and returns whatever responseHandler
 * makes of it.
 */
class PushApiClientImpl4(
    private val responseHandler: suspend (GetNotifications.Response) -> GetNotifications.Response,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<GetNotifications.Response>?,
) : suspend (HttpResponse) -> GetNotifications.Response {
    /**
     * Without forceJson, a given serializer decodes the body read as JsonElement. Otherwise Ktor
     * converts to the type directly, and a null body makes the cast throw.
     */
    override suspend operator fun invoke(
        httpResponse: HttpResponse,
    ): GetNotifications.Response {
        // forceJson decodes the plain body text with the client's Json instance
        val responseContent = if (forceJson) {
            // forceJson takes precedence over responseSerializer. The type's generated serializer
            // is used when none was given.
            client.json.decodeFromString(
                responseSerializer ?: GetNotifications.Response.serializer(),
                httpResponse.bodyAsText()
            )
        } else if (responseSerializer == null) httpResponse.call.bodyNullable(
            typeInfo<GetNotifications.Response>()
        ) as GetNotifications.Response else client.json.decodeFromJsonElement(
            responseSerializer,
            httpResponse.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement
        )
        return responseHandler(responseContent)
    }
}
