/*
 * Same flow as the SendEventResponse decoder, but for endpoints whose result is Unit. The body is
 * still decoded before responseHandler runs: from text when forceJson is set, otherwise through
 * Ktor.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import net.alvetra.trixnity.api.client.MatrixApiClient

internal class UnitResponseDecoder(
    private val responseHandler: suspend (Unit) -> Unit,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<Unit>?,
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse): Unit {
        return if (forceJson) {
            client.json.decodeFromString(
                responseSerializer ?: serializer<Unit>(),
                response.bodyAsText()
            ).let { responseHandler(it) }
        } else {
            if (responseSerializer == null) {
                responseHandler(response.call.body())
            } else {
                // Ktor yields a JsonElement here, which the given serializer turns into Unit.
                client.json.decodeFromJsonElement(
                    responseSerializer,
                    response.call.body()
                ).let { responseHandler(it) }
            }
        }
    }
}
