/*
 * Turns a Ktor HTTP response into a GetRoomKeysBackupVersionResponse and passes it to the supplied
 * responseHandler, returning whatever that handler returns. The constructor flags pick the
 * decoding path: forceJson parses the raw body text with the client's Json, and otherwise Ktor
 * converts the body, optionally into a JsonElement for a custom serializer.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.TypeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomKeysBackupVersionResponse
import kotlin.reflect.typeOf

class GetRoomKeysBackupVersionResponseBodyHandler(
    private val responseHandler: suspend (GetRoomKeysBackupVersionResponse) -> Any,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<GetRoomKeysBackupVersionResponse>?
) {
    suspend operator fun invoke(response: HttpResponse): Any {
        // With forceJson, the body is read as text and parsed directly; a null responseSerializer
        // falls back to the type's generated serializer.
        val result: GetRoomKeysBackupVersionResponse = if (forceJson) {
            client.json.decodeFromString(
                responseSerializer ?: GetRoomKeysBackupVersionResponse.serializer(),
                response.bodyAsText()
            )
        } else {
            // Without a custom serializer, Ktor builds the target type itself; with one, Ktor
            // yields a JsonElement that the serializer decodes. A null body fails the cast with an
            // exception.
            if (responseSerializer == null) response.call.bodyNullable(
                TypeInfo(
                    GetRoomKeysBackupVersionResponse::class,
                    typeOf<GetRoomKeysBackupVersionResponse>()
                )
            ) as GetRoomKeysBackupVersionResponse
            else client.json.decodeFromJsonElement(
                responseSerializer,
                response.call.bodyNullable(TypeInfo(JsonElement::class, typeOf<JsonElement>())) as JsonElement
            )
        }
        // The handler's result, of any type, becomes this call's result.
        return responseHandler(result)
    }
}
