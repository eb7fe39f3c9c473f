/*
 * Identity handler: invoke returns the JoinRoom.Response it receives, unchanged.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.JoinRoom

internal class JoinRoomResponseIdentity {
    suspend operator fun invoke(response: JoinRoom.Response): JoinRoom.Response = response
}
