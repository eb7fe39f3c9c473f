/*
 * Identity handler: returns the GetRoomAlias.Response it gets, unchanged.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetRoomAlias

internal suspend inline fun passGetRoomAliasResponse(response: GetRoomAlias.Response) = response
