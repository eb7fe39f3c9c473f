/*
 * Identity handler that returns a decoded KnockRoom.Response unchanged.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.KnockRoom

internal val passKnockRoomByIdResponse: suspend (KnockRoom.Response) -> KnockRoom.Response = { it }
