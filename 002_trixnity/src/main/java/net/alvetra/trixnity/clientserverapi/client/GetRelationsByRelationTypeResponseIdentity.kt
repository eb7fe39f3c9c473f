package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsResponse

/**
 * Identity handler that returns the response unchanged; it fits
 * parseGetRelationsByRelationTypeResponse's responseHandler.
 */
public suspend fun passGetRelationsByRelationTypeResponse(
    response: GetRelationsResponse,
): GetRelationsResponse = response
