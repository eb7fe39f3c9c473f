/*
 * Models room creation and membership changes: creating a room, joining or knocking by id or
 * alias, leaving, forgetting, inviting, kicking, banning and unbanning, plus listing joined rooms.
 * Bodies are shared: the actions that name another user take MembershipChangeRequest, and leave
 * and forget take ReasonRequest. InitialStateEventSerializer converts the initial state of
 * CreateRoom by hand. On reading, it takes the event type from the JSON and lets
 * EventContentMappings pick the content class. On writing, it asks EventContentMappings for the
 * content's type.
 */
package net.alvetra.trixnity.clientserverapi.model.rooms

import io.ktor.resources.Resource
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.EventContentMappings
import net.alvetra.trixnity.core.model.events.StateEventContent
import net.alvetra.trixnity.core.model.events.UnknownEventContent

/** `POST /_matrix/client/v3/createRoom` */
@Serializable
@Resource("/_matrix/client/v3/createRoom")
@HttpMethod(HttpMethodType.POST)
object CreateRoom {
    /**
     * Every field has a default, so Request() is a valid body. visibility defaults to PRIVATE, and
     * invite is a Set, so a user listed twice appears once.
     */
    @Serializable
    data class Request(
        val visibility: DirectoryVisibility = DirectoryVisibility.PRIVATE,
        @SerialName("room_alias_name") val roomAliasLocalpart: String? = null,
        val name: String? = null,
        val topic: String? = null,
        val invite: Set<UserId>? = null,
        @SerialName("initial_state") val initialState: List<InitialStateEvent>? = null,
        val preset: Preset? = null,
        @SerialName("is_direct") val isDirect: Boolean? = null,
        /** Only the keys of `m.room.power_levels` to change; each replaces the server's value whole. */
        @SerialName("power_level_content_override") val powerLevelContentOverride: JsonObject? = null,
    ) {
        /**
         * Serialized as private_chat, public_chat or trusted_private_chat.
         */
        @Serializable
        enum class Preset {
            @SerialName("private_chat") PRIVATE,
            @SerialName("public_chat") PUBLIC,
            @SerialName("trusted_private_chat") TRUSTED_PRIVATE,
        }
    }

    @Serializable
    data class Response(@SerialName("room_id") val roomId: RoomId)
}

/** Whether a room is listed in the public room directory. */
@Serializable
enum class DirectoryVisibility {
    @SerialName("public") PUBLIC,
    @SerialName("private") PRIVATE,
}

/** A state event of `initial_state`: its type comes from [EventContentMappings]. */
@Serializable(with = InitialStateEventSerializer::class)
data class InitialStateEvent(
    val content: StateEventContent,
    val stateKey: String = "",
)

/**
 * Works only with kotlinx.serialization JSON: both methods cast to JsonDecoder or JsonEncoder, and
 * with any other format they throw ClassCastException.
 */
object InitialStateEventSerializer : KSerializer<InitialStateEvent> {
    /**
     * A class descriptor with no elements; both methods below build or read the shape as a
     * JsonObject instead.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("InitialStateEvent")

    override fun deserialize(decoder: Decoder): InitialStateEvent {
        decoder as JsonDecoder
        // jsonObject throws IllegalArgumentException when the element is an array or a primitive.
        val obj = decoder.decodeJsonElement().jsonObject
        // A missing or JSON-null type becomes the empty string, while a type given as an object or
        // array makes jsonPrimitive throw.
        val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: ""
        // A missing content, or one that is not an object, is read as an empty object instead of
        // failing.
        val raw = obj["content"] as? JsonObject ?: JsonObject(emptyMap())
        // Whenever decode yields something other than StateEventContent, the raw object is kept as
        // UnknownEventContent together with its type. A missing state_key becomes "", which
        // matches the constructor default.
        return InitialStateEvent(
            content = EventContentMappings.decode(decoder.json, type, raw) as? StateEventContent
                ?: UnknownEventContent(raw, type),
            stateKey = obj["state_key"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    /**
     * Always writes all three keys, including state_key when it is empty. For example, stateKey ""
     * is written as "state_key":"", and deserialize reads that back as the same value.
     */
    override fun serialize(encoder: Encoder, value: InitialStateEvent) {
        encoder as JsonEncoder
        encoder.encodeJsonElement(buildJsonObject {
            put("type", JsonPrimitive(EventContentMappings.typeOf(value.content)))
            put("state_key", JsonPrimitive(value.stateKey))
            put("content", EventContentMappings.encode(encoder.json, value.content))
        })
    }
}

/** `POST /_matrix/client/v3/join/{roomIdOrAlias}` */
@Serializable
@Resource("/_matrix/client/v3/join/{roomIdOrAlias}")
@HttpMethod(HttpMethodType.POST)
data class JoinRoom(
    val roomIdOrAlias: String,
    @SerialName("server_name") val serverNames: Set<String>? = null,
) {
    /**
     * Optional reason for the join; the outer serverNames goes into the query as server_name.
     */
    @Serializable
    data class Request(val reason: String? = null)

    /**
     * The id of the room that was joined, which is useful when the path held an alias.
     */
    @Serializable
    data class Response(@SerialName("room_id") val roomId: RoomId)
}

/** `POST /_matrix/client/v3/rooms/{roomId}/join` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/join")
@HttpMethod(HttpMethodType.POST)
data class JoinRoomById(val roomId: RoomId)

/** `POST /_matrix/client/v3/knock/{roomIdOrAlias}` */
@Serializable
@Resource("/_matrix/client/v3/knock/{roomIdOrAlias}")
@HttpMethod(HttpMethodType.POST)
data class KnockRoom(
    val roomIdOrAlias: String,
    @SerialName("server_name") val serverNames: Set<String>? = null,
) {
    /**
     * Same body and answer shapes as JoinRoom's Request and Response.
     */
    @Serializable
    data class Request(val reason: String? = null)

    @Serializable
    data class Response(@SerialName("room_id") val roomId: RoomId)
}

/** The body of leave and forget. */
@Serializable
data class ReasonRequest(val reason: String? = null)

/** The body of invite, kick, ban and unban. */
@Serializable
data class MembershipChangeRequest(
    @SerialName("user_id") val userId: UserId,
    val reason: String? = null,
)

/** `POST /_matrix/client/v3/rooms/{roomId}/leave` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/leave")
@HttpMethod(HttpMethodType.POST)
data class LeaveRoom(val roomId: RoomId)

/** `POST /_matrix/client/v3/rooms/{roomId}/forget` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/forget")
@HttpMethod(HttpMethodType.POST)
data class ForgetRoom(val roomId: RoomId)

/** `POST /_matrix/client/v3/rooms/{roomId}/invite` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/invite")
@HttpMethod(HttpMethodType.POST)
data class InviteUser(val roomId: RoomId)

/** `POST /_matrix/client/v3/rooms/{roomId}/kick` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/kick")
@HttpMethod(HttpMethodType.POST)
data class KickUser(val roomId: RoomId)

/** `POST /_matrix/client/v3/rooms/{roomId}/ban` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/ban")
@HttpMethod(HttpMethodType.POST)
data class BanUser(val roomId: RoomId)

/** `POST /_matrix/client/v3/rooms/{roomId}/unban` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/unban")
@HttpMethod(HttpMethodType.POST)
data class UnbanUser(val roomId: RoomId)

/** `GET /_matrix/client/v3/joined_rooms` */
@Serializable
@Resource("/_matrix/client/v3/joined_rooms")
@HttpMethod(HttpMethodType.GET)
object GetJoinedRooms {
    /**
     * A Set of the rooms the user has joined.
     */
    @Serializable
    data class Response(@SerialName("joined_rooms") val joinedRooms: Set<RoomId>)
}
