/*
 * Reads an HTTP response as RoomKeyBackupData and forwards it to responseHandler, whose return
 * value becomes the result. Decoding runs either through the client's Json on the raw body text,
 * when forceJson is set, or through Ktor's body conversion. A supplied responseSerializer
 * overrides the generated one.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.TypeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.core.model.keys.RoomKeyBackupData
import kotlin.reflect.typeOf

class RoomKeyBackupDataBodyHandler(
    private val responseHandler: suspend (RoomKeyBackupData) -> Any,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<RoomKeyBackupData>?
) {
    suspend operator fun invoke(response: HttpResponse): Any {
        // The text route falls back to RoomKeyBackupData.serializer() when no serializer was
        // passed in.
        val result: RoomKeyBackupData = if (forceJson) {
            client.json.decodeFromString(
                responseSerializer ?: RoomKeyBackupData.serializer(),
                response.bodyAsText()
            )
        } else {
            // Ktor is asked for a JsonElement only when a custom serializer must decode it; a null
            // body makes either cast throw.
            if (responseSerializer == null) response.call.bodyNullable(
                TypeInfo(
                    RoomKeyBackupData::class,
                    typeOf<RoomKeyBackupData>()
                )
            ) as RoomKeyBackupData
            else client.json.decodeFromJsonElement(
                responseSerializer,
                response.call.bodyNullable(TypeInfo(JsonElement::class, typeOf<JsonElement>())) as JsonElement
            )
        }
        // The handler may map the data to any type, which is returned unchanged.
        return responseHandler(result)
    }
}
