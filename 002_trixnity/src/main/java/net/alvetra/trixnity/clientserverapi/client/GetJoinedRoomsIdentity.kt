/*
 * Returns the joined-rooms response unchanged, as a pass-through of a single response value.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetJoinedRooms

internal suspend fun getJoinedRoomsIdentity(response: GetJoinedRooms.Response): GetJoinedRooms.Response {
    return response
}
