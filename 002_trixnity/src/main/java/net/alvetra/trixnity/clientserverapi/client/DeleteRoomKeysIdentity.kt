/*
 * Returns the DeleteRoomKeysResponse it receives unchanged, with the shape of a suspend response
 * handler.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.keys.DeleteRoomKeysResponse

internal suspend fun deleteRoomKeysIdentity(
    response: DeleteRoomKeysResponse
): DeleteRoomKeysResponse {
    return response
}
