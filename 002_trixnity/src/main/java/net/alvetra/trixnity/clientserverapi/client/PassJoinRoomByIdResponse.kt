/*
 * Identity handler as a lambda value that returns its JoinRoom.Response argument.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.JoinRoom

internal val passJoinRoomByIdResponse: suspend (JoinRoom.Response) -> JoinRoom.Response = { it }
