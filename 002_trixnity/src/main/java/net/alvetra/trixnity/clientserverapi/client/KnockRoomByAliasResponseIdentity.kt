/*
 * Identity handler typed as a suspend function, so an instance can be passed straight to a
 * decoder.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.KnockRoom

class KnockRoomByAliasResponseIdentity : suspend (KnockRoom.Response) -> KnockRoom.Response {
    override suspend fun invoke(response: KnockRoom.Response): KnockRoom.Response {
        return response
    }
}
