/*
 * Returns the given public rooms response unchanged, usable as a pass-through handler.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetPublicRoomsResponse

public suspend fun passGetPublicRoomsResponse(response: GetPublicRoomsResponse): GetPublicRoomsResponse = response
