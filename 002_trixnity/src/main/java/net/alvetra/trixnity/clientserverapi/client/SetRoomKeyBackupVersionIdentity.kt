/*
 * Returns the given SetRoomKeyBackupVersion.Response unchanged, as a suspend function with no
 * processing of its own.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomKeyBackupVersion

internal suspend fun setRoomKeyBackupVersionIdentity(
    response: SetRoomKeyBackupVersion.Response
): SetRoomKeyBackupVersion.Response {
    return response
}
