package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsResponse

/**
 * Identity handler that returns the response unchanged; it fits parseGetRelationsResponse's
 * responseHandler.
 */
public suspend fun passGetRelationsResponse(response: GetRelationsResponse): GetRelationsResponse = response
