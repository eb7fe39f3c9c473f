/*
 * Hands back the given GetRoomKeysBackupVersionResponse as is, matching the handler signature that
 * GetRoomKeysBackupVersionResponseBodyHandler takes.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomKeysBackupVersionResponse

class GetRoomKeysBackupVersionResponseIdentity {
    suspend operator fun invoke(it: GetRoomKeysBackupVersionResponse): GetRoomKeysBackupVersionResponse {
        return it
    }
}
