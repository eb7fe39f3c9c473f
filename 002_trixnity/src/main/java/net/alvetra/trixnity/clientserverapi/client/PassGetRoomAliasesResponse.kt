/*
 * Identity handler: returns the GetRoomAliases.Response it gets, unchanged.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetRoomAliases

internal suspend inline fun passGetRoomAliasesResponse(response: GetRoomAliases.Response) = response
