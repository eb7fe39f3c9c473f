/*
 * Picks one of three decoding paths from forceJson and responseSerializer, then returns whatever
 * responseHandler makes of the decoded value.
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
internal suspend fun decodeDeleteRoomAliasResponse(
    response: HttpResponse,
    responseHandler: suspend (Any?) -> Any?,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<Any?>?,
): Any? {
    val decoded = if (forceJson) {
        // Without a given serializer, the body text is decoded with Unit.serializer().
        client.json.decodeFromString<Any?>(responseSerializer ?: Unit.serializer(), response.bodyAsText())
    } else {
        if (responseSerializer == null) {
            // With no serializer, ktor's body conversion is asked for Unit and the result is cast
            // to it.
            response.call.bodyNullable(
                TypeInfo(Unit::class, typeOf<Unit>())
            ) as Unit
        } else {
            // A given serializer reads a JsonElement that ktor decoded, rather than the raw text.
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
