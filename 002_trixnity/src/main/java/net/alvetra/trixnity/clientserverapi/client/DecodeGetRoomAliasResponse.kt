package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRoomAlias

// Decodes the body (as text, via a custom serializer or via ktor) and passes the result to the handler.
internal suspend inline fun decodeGetRoomAliasResponse(
    response: HttpResponse,
    responseHandler: suspend (GetRoomAlias.Response) -> GetRoomAlias.Response,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<GetRoomAlias.Response>?,
) = responseHandler(
    if (forceJson) client.json.decodeFromString(
        (responseSerializer ?: GetRoomAlias.Response.serializer()),
        response.bodyAsText()
    ) else if (responseSerializer == null) response.call.bodyNullable(
        typeInfo<GetRoomAlias.Response>()
    ) as GetRoomAlias.Response else client.json.decodeFromJsonElement(
        responseSerializer,
        response.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement
    )
)
