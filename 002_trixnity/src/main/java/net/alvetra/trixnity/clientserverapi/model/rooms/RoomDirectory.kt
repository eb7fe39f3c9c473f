/*
 * Models the room directory: resolving, creating and deleting room aliases, listing a room's local
 * aliases, and reading pages of the public room list. GetRoomAlias and GetPublicRooms are the two
 * resources here marked @Auth(AuthRequired.NO). The answer for GetPublicRooms lives in the
 * top-level GetPublicRoomsResponse, whose nextBatch or prevBatch token is passed back as since to
 * move between pages.
 */
package net.alvetra.trixnity.clientserverapi.model.rooms

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.Auth
import net.alvetra.trixnity.core.AuthRequired
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.RoomAliasId
import net.alvetra.trixnity.core.model.RoomId

/** `GET /_matrix/client/v3/directory/room/{roomAlias}`: the room an alias points to. */
@Serializable
@Resource("/_matrix/client/v3/directory/room/{roomAlias}")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
data class GetRoomAlias(val roomAlias: RoomAliasId) {
    /**
     * servers defaults to an empty list, so an answer that names only room_id still decodes.
     */
    @Serializable
    data class Response(
        @SerialName("room_id") val roomId: RoomId,
        val servers: List<String> = listOf(),
    )
}

/** `PUT /_matrix/client/v3/directory/room/{roomAlias}` */
@Serializable
@Resource("/_matrix/client/v3/directory/room/{roomAlias}")
@HttpMethod(HttpMethodType.PUT)
data class SetRoomAlias(val roomAlias: RoomAliasId) {
    /**
     * Body of SetRoomAlias: the alias comes from the path, and the room it should point to comes
     * from this body.
     */
    @Serializable
    data class Request(@SerialName("room_id") val roomId: RoomId)
}

/** `DELETE /_matrix/client/v3/directory/room/{roomAlias}` */
@Serializable
@Resource("/_matrix/client/v3/directory/room/{roomAlias}")
@HttpMethod(HttpMethodType.DELETE)
data class DeleteRoomAlias(val roomAlias: RoomAliasId)

/** `GET /_matrix/client/v3/rooms/{roomId}/aliases`: the local aliases of a room. */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/aliases")
@HttpMethod(HttpMethodType.GET)
data class GetRoomAliases(val roomId: RoomId) {
    /**
     * A Set, so an alias listed twice in the answer appears once.
     */
    @Serializable
    data class Response(val aliases: Set<RoomAliasId>)
}

/** `GET /_matrix/client/v3/publicRooms`: a page of the public room directory. */
@Serializable
@Resource("/_matrix/client/v3/publicRooms")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
data class GetPublicRooms(
    val limit: Long? = null,
    val server: String? = null,
    val since: String? = null,
)

/** The answer of the public room directory. */
@Serializable
data class GetPublicRoomsResponse(
    val chunk: List<PublicRoomsChunk>,
    @SerialName("next_batch") val nextBatch: String? = null,
    @SerialName("prev_batch") val prevBatch: String? = null,
    @SerialName("total_room_count_estimate") val totalRoomCountEstimate: Long? = null,
) {
    /**
     * One room of a directory page. Only room_id is required; when the server leaves them out, the
     * member count defaults to 0, the two flags to false and the rest to null.
     */
    @Serializable
    data class PublicRoomsChunk(
        @SerialName("room_id") val roomId: RoomId,
        val name: String? = null,
        val topic: String? = null,
        @SerialName("avatar_url") val avatarUrl: String? = null,
        @SerialName("canonical_alias") val canonicalAlias: RoomAliasId? = null,
        @SerialName("join_rule") val joinRule: String? = null,
        @SerialName("room_type") val roomType: String? = null,
        @SerialName("num_joined_members") val joinedMembersCount: Long = 0,
        @SerialName("guest_can_join") val guestCanJoin: Boolean = false,
        @SerialName("world_readable") val worldReadable: Boolean = false,
    )
}
