package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.JoinRoom

/**
 * Every decode path feeds responseHandler, and its result is what gets returned.
 */
internal suspend fun RoomApiClientImpl54(
response: HttpResponse,
responseHandler: suspend (JoinRoom.Response) -> JoinRoom.Response,
forceJson: Boolean,
client: MatrixApiClient,
responseSerializer: KSerializer<JoinRoom.Response>?,
): JoinRoom.Response {
return when {
// forceJson parses the raw body text with client.json, bypassing Ktor's body conversion.
forceJson -> {
val serializer = responseSerializer ?: JoinRoom.Response.serializer()
val bodyText = response.bodyAsText()
client.json.decodeFromString(serializer, bodyText)
}

responseSerializer == null -> {
response.body<JoinRoom.Response>()
}

else -> {
// A custom serializer decodes from a JsonElement that Ktor reads first.
val element: JsonElement = response.body()
client.json.decodeFromJsonElement(responseSerializer, element)
}
}.let {
responseHandler(it)
}
}
