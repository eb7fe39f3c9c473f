package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient

/** Decodes a [Unit] response body and passes it to the response handler. */
class UserApiClientImpl22(
  private val responseHandler: suspend (Unit) -> Unit,
  private val forceJson: Boolean,
  private val client: MatrixApiClient,
  private val responseSerializer: KSerializer<Unit>?,
) {
  /**
   * With forceJson the raw text is decoded, using Unit.serializer() when no serializer is given.
   * Otherwise Ktor converts the body, or it is read as a JsonElement and decoded with the given
   * serializer.
   */
  suspend operator fun invoke(response: HttpResponse) =
      responseHandler(
          if (forceJson)
              client.json.decodeFromString(responseSerializer ?: Unit.serializer(), response.bodyAsText())
          else if (responseSerializer == null) response.call.bodyNullable(typeInfo<Unit>()) as Unit
          else
              client.json.decodeFromJsonElement(
                  responseSerializer, response.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement))
}
