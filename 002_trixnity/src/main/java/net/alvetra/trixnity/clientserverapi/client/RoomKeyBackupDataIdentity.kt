/*
 * Passes a RoomKeyBackupData through untouched, matching the handler signature
 * RoomKeyBackupDataBodyHandler expects.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.core.model.keys.RoomKeyBackupData

class RoomKeyBackupDataIdentity {
    suspend operator fun invoke(it: RoomKeyBackupData): RoomKeyBackupData {
        return it
    }
}
