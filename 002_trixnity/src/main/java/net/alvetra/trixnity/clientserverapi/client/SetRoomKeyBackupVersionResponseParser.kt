/*
 * Decodes an HTTP response into a SetRoomKeyBackupVersion.Response and returns whatever the
 * supplied handler makes of it. Its steps are those of the ClaimKeys parser with only the target
 * type changed.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomKeyBackupVersion

internal suspend fun <R> setRoomKeyBackupVersionResponseParser(
    response: HttpResponse,
    responseHandler: suspend (SetRoomKeyBackupVersion.Response) -> R,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<SetRoomKeyBackupVersion.Response>?
): R {
    // forceJson skips Ktor's content conversion: the raw text is parsed by client.json, falling
    // back to the type's generated serializer when none is given.
    val responseResult = if (forceJson) {
        client.json.decodeFromString(
            responseSerializer ?: SetRoomKeyBackupVersion.Response.serializer(),
            response.bodyAsText()
        )
    } else {
        // A custom serializer is applied to the body read as a JsonElement. Otherwise the body
        // converted by Ktor is cast to the response type.
        if (responseSerializer == null) {
            response.body() as SetRoomKeyBackupVersion.Response
        } else {
            client.json.decodeFromJsonElement(responseSerializer, response.body() as JsonElement)
        }
    }
    return responseHandler(responseResult)
}
