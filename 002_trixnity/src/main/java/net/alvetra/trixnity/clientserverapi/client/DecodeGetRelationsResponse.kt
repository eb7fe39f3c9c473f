package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsResponse

// Decodes the body (as text, via a custom serializer or via ktor) and passes the result to the handler.
internal suspend inline fun decodeGetRelationsResponse(
    response: HttpResponse,
    responseHandler: suspend (GetRelationsResponse) -> GetRelationsResponse,
    forceJson: Boolean,
    client: MatrixApiClient,
    responseSerializer: KSerializer<GetRelationsResponse>?,
) = responseHandler(
    if (forceJson) client.json.decodeFromString(
        (responseSerializer ?: GetRelationsResponse.serializer()),
        response.bodyAsText()
    ) else if (responseSerializer == null) response.call.bodyNullable(
        typeInfo<GetRelationsResponse>()
    ) as GetRelationsResponse else client.json.decodeFromJsonElement(
        responseSerializer,
        response.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement
    )
)
