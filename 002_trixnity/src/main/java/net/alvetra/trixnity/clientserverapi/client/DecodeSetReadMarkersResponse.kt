/*
 * Decodes a response for setting read markers and returns the handler's result, typed Any?
 * throughout. TypeInfo values are built by hand from a KClass and typeOf before the call is asked
 * for its body, rather than with typeInfo.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.TypeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import kotlin.reflect.typeOf

// Decodes the response body (as text when JSON is forced) and hands the result to the handler.
internal suspend fun decodeSetReadMarkersResponse(
    response: HttpResponse,
    responseHandler: suspend (Any?) -> Any?,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<Any?>?,
): Any? {
    val decoded = if (forceJson) {
        // Unit.serializer() is the fallback, so without a custom serializer the text is decoded as
        // Unit.
        client.json.decodeFromString<Any?>(responseSerializer ?: Unit.serializer(), response.bodyAsText())
    } else {
        if (responseSerializer == null) {
            // The cast to Unit fails if bodyNullable yields null.
            response.call.bodyNullable(
                TypeInfo(Unit::class, typeOf<Unit>())
            ) as Unit
        } else {
            client.json.decodeFromJsonElement<Any?>(
                responseSerializer,
                response.call.bodyNullable(
                    TypeInfo(JsonElement::class, typeOf<JsonElement>())
                ) as JsonElement,
            )
        }
    }
    return responseHandler(decoded)
}
