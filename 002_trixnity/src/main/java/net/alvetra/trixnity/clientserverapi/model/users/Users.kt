/*
 * Declares Matrix client-server endpoints as ktor resources for profiles, the user directory,
 * presence, global account data, filters and to-device sending. Each class holds the path
 * parameters of its route and carries annotations for its HTTP method and, where present, its
 * access-token rule. Nested Request and Response classes are the JSON bodies, with @SerialName
 * mapping Kotlin names to the API's keys. Filters is the one body shared by two endpoints:
 * SetFilter uploads it and GetFilter returns it.
 */
package net.alvetra.trixnity.clientserverapi.model.users

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.core.Auth
import net.alvetra.trixnity.core.AuthRequired
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.Presence

/** `GET /_matrix/client/v3/profile/{userId}` */
@Serializable
@Resource("/_matrix/client/v3/profile/{userId}")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.OPTIONAL)
data class GetProfile(val userId: UserId) {
    /**
     * Both fields default to null, so a profile that lacks either key, or has no keys at all,
     * still decodes.
     */
    @Serializable
    data class Response(
        @SerialName("displayname") val displayName: String? = null,
        @SerialName("avatar_url") val avatarUrl: String? = null,
    )
}

/** `GET /_matrix/client/v3/profile/{userId}/displayname` */
@Serializable
@Resource("/_matrix/client/v3/profile/{userId}/displayname")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.OPTIONAL)
data class GetDisplayName(val userId: UserId) {
    /**
     * The key is "displayname" with no underscore, the same as in the full profile.
     */
    @Serializable
    data class Response(@SerialName("displayname") val displayName: String? = null)
}

/** `PUT /_matrix/client/v3/profile/{userId}/displayname` */
@Serializable
@Resource("/_matrix/client/v3/profile/{userId}/displayname")
@HttpMethod(HttpMethodType.PUT)
data class SetDisplayName(val userId: UserId) {
    /**
     * The field has no default, so every caller must pass a value; null is allowed.
     */
    @Serializable
    data class Request(@SerialName("displayname") val displayName: String?)
}

/** `GET /_matrix/client/v3/profile/{userId}/avatar_url` */
@Serializable
@Resource("/_matrix/client/v3/profile/{userId}/avatar_url")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.OPTIONAL)
data class GetAvatarUrl(val userId: UserId) {
    /**
     * Defaults to null, so a missing key decodes as an unset avatar rather than an error.
     */
    @Serializable
    data class Response(@SerialName("avatar_url") val avatarUrl: String? = null)
}

/** `PUT /_matrix/client/v3/profile/{userId}/avatar_url` */
@Serializable
@Resource("/_matrix/client/v3/profile/{userId}/avatar_url")
@HttpMethod(HttpMethodType.PUT)
data class SetAvatarUrl(val userId: UserId) {
    /**
     * As with the display name, there is no default, so a value must always be passed, null
     * included.
     */
    @Serializable
    data class Request(@SerialName("avatar_url") val avatarUrl: String?)
}

/** `POST /_matrix/client/v3/user_directory/search` */
@Serializable
@Resource("/_matrix/client/v3/user_directory/search")
@HttpMethod(HttpMethodType.POST)
object SearchUsers {
    /**
     * searchTerm is required; limit is optional and defaults to null.
     */
    @Serializable
    data class Request(
        @SerialName("search_term") val searchTerm: String,
        val limit: Long? = null,
    )

    /**
     * Neither field has a default, so a reply that lacks limited or results fails to decode.
     */
    @Serializable
    data class Response(
        val limited: Boolean,
        val results: List<SearchUser>,
    ) {
        /**
         * In this listing the name key is "display_name" with an underscore, unlike "displayname"
         * in the profile responses; only user_id is required.
         */
        @Serializable
        data class SearchUser(
            @SerialName("user_id") val userId: UserId,
            @SerialName("display_name") val displayName: String? = null,
            @SerialName("avatar_url") val avatarUrl: String? = null,
        )
    }
}

/** `GET /_matrix/client/v3/presence/{userId}/status`, answered by a `PresenceEventContent`. */
@Serializable
@Resource("/_matrix/client/v3/presence/{userId}/status")
@HttpMethod(HttpMethodType.GET)
data class GetPresence(val userId: UserId)

/** `PUT /_matrix/client/v3/presence/{userId}/status` */
@Serializable
@Resource("/_matrix/client/v3/presence/{userId}/status")
@HttpMethod(HttpMethodType.PUT)
data class SetPresence(val userId: UserId) {
    /**
     * presence must be one of the three Presence names and is serialized in lower case; status_msg
     * is optional.
     */
    @Serializable
    data class Request(
        val presence: Presence,
        @SerialName("status_msg") val statusMessage: String? = null,
    )
}

/** `GET /_matrix/client/v3/user/{userId}/account_data/{type}`, answered by the content. */
@Serializable
@Resource("/_matrix/client/v3/user/{userId}/account_data/{type}")
@HttpMethod(HttpMethodType.GET)
data class GetGlobalAccountData(val userId: UserId, val type: String)

/** `PUT /_matrix/client/v3/user/{userId}/account_data/{type}` with the content as body. */
@Serializable
@Resource("/_matrix/client/v3/user/{userId}/account_data/{type}")
@HttpMethod(HttpMethodType.PUT)
data class SetGlobalAccountData(val userId: UserId, val type: String)

/** `POST /_matrix/client/v3/user/{userId}/filter` with [Filters] as body. */
@Serializable
@Resource("/_matrix/client/v3/user/{userId}/filter")
@HttpMethod(HttpMethodType.POST)
data class SetFilter(val userId: UserId) {
    /**
     * The returned filter_id is the value that GetFilter later takes as its filterId path part.
     */
    @Serializable
    data class Response(@SerialName("filter_id") val filterId: String)
}

/** `GET /_matrix/client/v3/user/{userId}/filter/{filterId}`, answered by [Filters]. */
@Serializable
@Resource("/_matrix/client/v3/user/{userId}/filter/{filterId}")
@HttpMethod(HttpMethodType.GET)
data class GetFilter(val userId: UserId, val filterId: String)

/** A filter for sync and room messages. */
@Serializable
data class Filters(
    @SerialName("event_fields") val eventFields: Set<String>? = null,
    @SerialName("event_format") val eventFormat: EventFormat? = null,
    val presence: EventFilter? = null,
    @SerialName("account_data") val accountData: EventFilter? = null,
    val room: RoomFilter? = null,
) {
    /**
     * Serialized in lower case as "client" or "federation"; any other string fails to decode.
     */
    @Serializable
    enum class EventFormat {
        @SerialName("client") CLIENT,
        @SerialName("federation") FEDERATION,
    }

    /**
     * Every field is optional. The sets of UserId are written as JSON arrays of plain id strings,
     * because UserId is an inline value class.
     */
    @Serializable
    data class EventFilter(
        val limit: Long? = null,
        @SerialName("not_senders") val notSenders: Set<UserId>? = null,
        @SerialName("not_types") val notTypes: Set<String>? = null,
        val senders: Set<UserId>? = null,
        val types: Set<String>? = null,
    )

    /**
     * Groups the per-room filters: account data, ephemeral, state and timeline each take their own
     * RoomEventFilter, and rooms and notRooms narrow which rooms apply.
     */
    @Serializable
    data class RoomFilter(
        @SerialName("account_data") val accountData: RoomEventFilter? = null,
        val ephemeral: RoomEventFilter? = null,
        @SerialName("include_leave") val includeLeave: Boolean? = null,
        @SerialName("not_rooms") val notRooms: Set<RoomId>? = null,
        val rooms: Set<RoomId>? = null,
        val state: RoomEventFilter? = null,
        val timeline: RoomEventFilter? = null,
    )

    /**
     * Repeats EventFilter's five fields rather than extending it, then adds room lists and flags
     * for URLs, member loading and thread notifications. A change to EventFilter's fields
     * therefore has to be made here as well.
     */
    @Serializable
    data class RoomEventFilter(
        val limit: Long? = null,
        @SerialName("not_senders") val notSenders: Set<UserId>? = null,
        @SerialName("not_types") val notTypes: Set<String>? = null,
        val senders: Set<UserId>? = null,
        val types: Set<String>? = null,
        @SerialName("contains_url") val containsUrl: Boolean? = null,
        @SerialName("include_redundant_members") val includeRedundantMembers: Boolean? = null,
        @SerialName("lazy_load_members") val lazyLoadMembers: Boolean? = null,
        @SerialName("not_rooms") val notRooms: Set<RoomId>? = null,
        val rooms: Set<RoomId>? = null,
        @SerialName("unread_thread_notifications") val unreadThreadNotifications: Boolean? = null,
    )
}

/** `PUT /_matrix/client/v3/sendToDevice/{eventType}/{txnId}` */
@Serializable
@Resource("/_matrix/client/v3/sendToDevice/{type}/{txnId}")
@HttpMethod(HttpMethodType.PUT)
data class SendToDevice(val type: String, val txnId: String) {
    /** user → device id (or `*`) → content. */
    @Serializable
    data class Request(val messages: Map<UserId, Map<String, JsonObject>>)
}
