package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsResponse

/**
 * Identity handler that returns the response unchanged; it fits parseGetRelationsResponseSecond's
 * responseHandler.
 */
public suspend fun passGetRelationsResponseSecond(response: GetRelationsResponse): GetRelationsResponse = response
