/*
 * Decodes an HTTP response body into a RoomKeyBackup and returns what responseHandler makes of it.
 * The forceJson flag decides whether the text is parsed by the client's Json instance or converted
 * by Ktor. A custom responseSerializer, when given, always does the final decoding step.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.TypeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.core.model.keys.RoomKeyBackup
import kotlin.reflect.typeOf

class RoomKeyBackupBodyHandler(
    private val responseHandler: suspend (RoomKeyBackup) -> Any,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<RoomKeyBackup>?
) {
    suspend operator fun invoke(response: HttpResponse): Any {
        // Parsing the raw text skips Ktor's conversion; the generated RoomKeyBackup serializer
        // applies when none is supplied.
        val result: RoomKeyBackup = if (forceJson) {
            client.json.decodeFromString(
                responseSerializer ?: RoomKeyBackup.serializer(),
                response.bodyAsText()
            )
        } else {
            // A missing body makes the cast to RoomKeyBackup throw rather than yield null.
            if (responseSerializer == null) response.call.bodyNullable(
                TypeInfo(
                    RoomKeyBackup::class,
                    typeOf<RoomKeyBackup>()
                )
            ) as RoomKeyBackup
            else client.json.decodeFromJsonElement(
                responseSerializer,
                response.call.bodyNullable(TypeInfo(JsonElement::class, typeOf<JsonElement>())) as JsonElement
            )
        }
        // Whatever responseHandler returns, even the unchanged RoomKeyBackup, is passed back.
        return responseHandler(result)
    }
}
