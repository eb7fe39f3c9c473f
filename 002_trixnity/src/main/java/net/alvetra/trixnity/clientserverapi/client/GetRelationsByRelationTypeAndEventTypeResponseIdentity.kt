package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsResponse

/**
 * Identity handler that returns the response unchanged; it fits
 * parseGetRelationsByRelationTypeAndEventTypeResponse's responseHandler.
 */
public suspend fun passGetRelationsByRelationTypeAndEventTypeResponse(
    response: GetRelationsResponse,
): GetRelationsResponse = response
