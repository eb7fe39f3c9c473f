/*
 * Defines the content classes of presence, typing, receipt, fully-read, ignored-user, direct-room
 * and room-key events. Each one implements the marker interface for the kind of event it travels
 * in, and EventContentMappings ties each class to its type string. The inline value classes
 * serialize as their inner map, so their event content is that map with no wrapping key.
 */
package net.alvetra.trixnity.core.model.events.m

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.EphemeralEventContent
import net.alvetra.trixnity.core.model.events.GlobalAccountDataEventContent
import net.alvetra.trixnity.core.model.events.RoomAccountDataEventContent
import net.alvetra.trixnity.core.model.events.ToDeviceEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent

/**
 * Serialized in lower case; any other string fails to decode, so such a presence event becomes
 * UnknownEventContent through the mappings.
 */
@Serializable
enum class Presence {
    @SerialName("online") ONLINE,
    @SerialName("offline") OFFLINE,
    @SerialName("unavailable") UNAVAILABLE,
}

/** `m.presence`, also the body of the presence status endpoint. */
@Serializable
data class PresenceEventContent(
    val presence: Presence,
    @SerialName("last_active_ago") val lastActiveAgo: Long? = null,
    @SerialName("status_msg") val statusMessage: String? = null,
    @SerialName("currently_active") val isCurrentlyActive: Boolean? = null,
) : EphemeralEventContent

/** `m.typing` */
@Serializable
data class TypingEventContent(
    @SerialName("user_ids") val users: Set<UserId> = setOf(),
) : EphemeralEventContent

/** `m.receipt`: event id → receipt type (`m.read`, `m.read.private`) → user → receipt. */
@Serializable
@JvmInline
value class ReceiptEventContent(
    val events: Map<EventId, Map<String, Map<UserId, Receipt>>>,
) : EphemeralEventContent {
    @Serializable
    data class Receipt(@SerialName("ts") val timestamp: Long)
}

/** `m.fully_read` (room account data). */
@Serializable
data class FullyReadEventContent(
    @SerialName("event_id") val eventId: EventId,
) : RoomAccountDataEventContent

/** `m.ignored_user_list` */
@Serializable
data class IgnoredUserListEventContent(
    @SerialName("ignored_users") val ignoredUsers: Map<UserId, JsonObject> = mapOf(),
) : GlobalAccountDataEventContent

/** `m.direct`: user → the direct rooms with them. */
@Serializable
@JvmInline
value class DirectEventContent(
    val mappings: Map<UserId, Set<RoomId>>,
) : GlobalAccountDataEventContent

/** `m.room_key` (to-device, Olm-encrypted): the key of a Megolm session of a room. */
@Serializable
data class RoomKeyEventContent(
    @SerialName("room_id") val roomId: RoomId,
    @SerialName("session_id") val sessionId: String,
    @SerialName("session_key") val sessionKey: String,
    val algorithm: String = EncryptedEventContent.MEGOLM,
) : ToDeviceEventContent
