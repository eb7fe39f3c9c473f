/*
 * Models the room event endpoints: sending message and state events, redacting, reading one event
 * or the full state, and paging the timeline. It also covers fetching an event's context, the
 * members, relations, threads and space hierarchies. The send and state resources have no typed
 * body here, so the caller supplies the event content itself. Paged answers hand back a token (end
 * or next_batch) that goes into from of the next call to the same resource. Properties that no
 * {placeholder} of the path names become query parameters, such as dir, limit and filter.
 */
package net.alvetra.trixnity.clientserverapi.model.rooms

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomAliasId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.m.room.Membership

/** The answer of send, state and redact: the id of the new event. */
@Serializable
data class SendEventResponse(@SerialName("event_id") val eventId: EventId)

/** `PUT /_matrix/client/v3/rooms/{roomId}/send/{type}/{txnId}`; the body is the event content. */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/send/{type}/{txnId}")
@HttpMethod(HttpMethodType.PUT)
data class SendMessageEvent(
    val roomId: RoomId,
    val type: String,
    val txnId: String,
)

/** `PUT /_matrix/client/v3/rooms/{roomId}/state/{type}/{stateKey}`; the body is the event content. */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/state/{type}/{stateKey}")
@HttpMethod(HttpMethodType.PUT)
data class SendStateEvent(
    val roomId: RoomId,
    val type: String,
    val stateKey: String,
)

/** `GET /_matrix/client/v3/rooms/{roomId}/state`: all current state events. */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/state")
@HttpMethod(HttpMethodType.GET)
data class GetState(val roomId: RoomId)

/** `GET /_matrix/client/v3/rooms/{roomId}/state/{type}/{stateKey}`: the content of one state event. */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/state/{type}/{stateKey}")
@HttpMethod(HttpMethodType.GET)
data class GetStateEvent(
    val roomId: RoomId,
    val type: String,
    val stateKey: String,
)

/** `PUT /_matrix/client/v3/rooms/{roomId}/redact/{eventId}/{txnId}` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/redact/{eventId}/{txnId}")
@HttpMethod(HttpMethodType.PUT)
data class RedactEvent(
    val roomId: RoomId,
    val eventId: EventId,
    val txnId: String,
) {
    /**
     * Body of RedactEvent; reason is optional and defaults to null.
     */
    @Serializable
    data class Request(val reason: String? = null)
}

/** `GET /_matrix/client/v3/rooms/{roomId}/event/{eventId}` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/event/{eventId}")
@HttpMethod(HttpMethodType.GET)
data class GetEvent(
    val roomId: RoomId,
    val eventId: EventId,
)

/** `GET /_matrix/client/v3/rooms/{roomId}/messages`: a page of the timeline. */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/messages")
@HttpMethod(HttpMethodType.GET)
data class GetEvents(
    val roomId: RoomId,
    val from: String? = null,
    val to: String? = null,
    val dir: Direction = Direction.BACKWARDS,
    val limit: Long? = null,
    val filter: String? = null,
) {
    /**
     * Paging direction, serialized as b or f. GetEvents defaults to BACKWARDS, which reads from
     * the from token towards older events.
     */
    @Serializable
    enum class Direction {
        @SerialName("b") BACKWARDS,
        @SerialName("f") FORWARDS,
    }

    /**
     * start is the only required field. A null end leaves no token for a further page, and chunk
     * and state may be missing altogether.
     */
    @Serializable
    data class Response(
        val start: String,
        val end: String? = null,
        val chunk: List<ClientEvent>? = null,
        val state: List<ClientEvent>? = null,
    )
}

/** `GET /_matrix/client/v3/rooms/{roomId}/context/{eventId}`: an event with the events around it. */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/context/{eventId}")
@HttpMethod(HttpMethodType.GET)
data class GetEventContext(
    val roomId: RoomId,
    val eventId: EventId,
    val limit: Long? = null,
) {
    /**
     * Every field is optional, so even an empty object decodes. eventsBefore and eventsAfter hold
     * the events on either side of event.
     */
    @Serializable
    data class Response(
        val start: String? = null,
        val end: String? = null,
        val event: ClientEvent? = null,
        @SerialName("events_before") val eventsBefore: List<ClientEvent>? = null,
        @SerialName("events_after") val eventsAfter: List<ClientEvent>? = null,
        val state: List<ClientEvent>? = null,
    )
}

/** `GET /_matrix/client/v3/rooms/{roomId}/members`: the `m.room.member` events. */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/members")
@HttpMethod(HttpMethodType.GET)
data class GetMembers(
    val roomId: RoomId,
    val at: String? = null,
    val membership: Membership? = null,
    @SerialName("not_membership") val notMembership: Membership? = null,
) {
    /**
     * Member events arrive as plain ClientEvent items. The outer at, membership and notMembership
     * go into the query to narrow which ones are returned.
     */
    @Serializable
    data class Response(val chunk: List<ClientEvent>)
}

/** `GET /_matrix/client/v3/rooms/{roomId}/joined_members` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/joined_members")
@HttpMethod(HttpMethodType.GET)
data class GetJoinedMembers(val roomId: RoomId) {
    /**
     * Keyed by UserId; each joined member is paired with a display name and avatar URL.
     */
    @Serializable
    data class Response(val joined: Map<UserId, RoomMember>) {
        /**
         * Both fields default to null, so a member entry with neither field still decodes.
         */
        @Serializable
        data class RoomMember(
            @SerialName("display_name") val displayName: String? = null,
            @SerialName("avatar_url") val avatarUrl: String? = null,
        )
    }
}

/** The answer of the three relations endpoints. */
@Serializable
data class GetRelationsResponse(
    val chunk: List<ClientEvent>,
    @SerialName("next_batch") val nextBatch: String? = null,
    @SerialName("prev_batch") val prevBatch: String? = null,
    @SerialName("recursion_depth") val recursionDepth: Long? = null,
)

/** `GET /_matrix/client/v1/rooms/{roomId}/relations/{eventId}` */
@Serializable
@Resource("/_matrix/client/v1/rooms/{roomId}/relations/{eventId}")
@HttpMethod(HttpMethodType.GET)
data class GetRelations(
    val roomId: RoomId,
    val eventId: EventId,
    val from: String? = null,
    val to: String? = null,
    val limit: Long? = null,
    val recurse: Boolean? = null,
)

/** `GET /_matrix/client/v1/rooms/{roomId}/relations/{eventId}/{relType}` */
@Serializable
@Resource("/_matrix/client/v1/rooms/{roomId}/relations/{eventId}/{relType}")
@HttpMethod(HttpMethodType.GET)
data class GetRelationsByRelationType(
    val roomId: RoomId,
    val eventId: EventId,
    val relType: String,
    val from: String? = null,
    val to: String? = null,
    val limit: Long? = null,
    val recurse: Boolean? = null,
)

/** `GET /_matrix/client/v1/rooms/{roomId}/relations/{eventId}/{relType}/{eventType}` */
@Serializable
@Resource("/_matrix/client/v1/rooms/{roomId}/relations/{eventId}/{relType}/{eventType}")
@HttpMethod(HttpMethodType.GET)
data class GetRelationsByRelationTypeAndEventType(
    val roomId: RoomId,
    val eventId: EventId,
    val relType: String,
    val eventType: String,
    val from: String? = null,
    val to: String? = null,
    val limit: Long? = null,
    val recurse: Boolean? = null,
)

/** `GET /_matrix/client/v1/rooms/{roomId}/threads`: the thread roots. */
@Serializable
@Resource("/_matrix/client/v1/rooms/{roomId}/threads")
@HttpMethod(HttpMethodType.GET)
data class GetThreads(
    val roomId: RoomId,
    val from: String? = null,
    val include: Include? = null,
    val limit: Long? = null,
) {
    // Which thread roots to list: all of them, or only those the user took part in. Serialized as
    // all or participated.
    @Serializable
    enum class Include {
        @SerialName("all") ALL,
        @SerialName("participated") PARTICIPATED,
    }

    // chunk holds the thread root events; pass nextBatch as from of the next GetThreads to read
    // further.
    @Serializable
    data class Response(
        val chunk: List<ClientEvent>,
        @SerialName("next_batch") val nextBatch: String? = null,
    )
}

/** `GET /_matrix/client/v1/rooms/{roomId}/hierarchy`: the rooms of a space. */
@Serializable
@Resource("/_matrix/client/v1/rooms/{roomId}/hierarchy")
@HttpMethod(HttpMethodType.GET)
data class GetHierarchy(
    val roomId: RoomId,
    val from: String? = null,
    val limit: Long? = null,
    @SerialName("max_depth") val maxDepth: Long? = null,
    @SerialName("suggested_only") val suggestedOnly: Boolean = false,
) {
    /**
     * One page of the hierarchy; pass nextBatch as from of the next GetHierarchy to continue the
     * walk.
     */
    @Serializable
    data class Response(
        val rooms: List<SpaceHierarchyRoomsChunk>,
        @SerialName("next_batch") val nextBatch: String? = null,
    ) {
        /**
         * Has the same fields as PublicRoomsChunk of the room directory, plus childrenState.
         * childrenState holds the space's child events and defaults to an empty list.
         */
        @Serializable
        data class SpaceHierarchyRoomsChunk(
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
            @SerialName("children_state") val childrenState: List<ClientEvent> = listOf(),
        )
    }
}
