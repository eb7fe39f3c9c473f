/*
 * Returns the given GetRoomKeysBackupVersionResponse unchanged, so it fits wherever a suspend
 * handler of that type is expected.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomKeysBackupVersionResponse

class GetRoomKeyBackupVersionByVersionResponseIdentity {
    suspend operator fun invoke(it: GetRoomKeysBackupVersionResponse): GetRoomKeysBackupVersionResponse {
        return it
    }
}
