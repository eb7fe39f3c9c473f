/*
 * Identity handler: returns the GetRelationsResponse it gets, unchanged.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsResponse

internal suspend inline fun passGetRelationsResponse(response: GetRelationsResponse) = response
