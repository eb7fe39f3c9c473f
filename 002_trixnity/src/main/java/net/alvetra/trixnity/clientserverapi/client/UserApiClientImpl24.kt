package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.users.SetFilter

/** Decodes a [SetFilter.Response] body and passes it to the response handler. */
class UserApiClientImpl24(
  private val responseHandler: suspend (SetFilter.Response) -> SetFilter.Response,
  private val forceJson: Boolean,
  private val client: MatrixApiClient,
  private val responseSerializer: KSerializer<SetFilter.Response>?,
) {
  /**
   * Three decoding paths. forceJson decodes the body text, falling back to the generated
   * SetFilter.Response serializer. With no serializer, Ktor converts the body directly. Otherwise
   * the body is read as a JsonElement and decoded with the given serializer.
   */
  suspend operator fun invoke(response: HttpResponse) =
      responseHandler(
          if (forceJson)
              client.json.decodeFromString(
                  responseSerializer ?: SetFilter.Response.serializer(), response.bodyAsText())
          else if (responseSerializer == null)
              response.call.bodyNullable(typeInfo<SetFilter.Response>()) as SetFilter.Response
          else
              client.json.decodeFromJsonElement(
                  responseSerializer,
                  response.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement))
}
