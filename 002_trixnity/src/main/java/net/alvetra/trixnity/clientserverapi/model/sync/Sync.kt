/*
 * Models the sync endpoint. The query selects a filter, a since token, full state, presence and a
 * long-poll timeout. The answer gathers room updates, account data, presence, to-device messages,
 * device list changes and one-time key counts. The nextBatch of each answer becomes the since of
 * the following Sync, which is how a client keeps its place. Nearly every part is nullable or
 * defaulted, so a server may leave out any section.
 */
package net.alvetra.trixnity.clientserverapi.model.sync

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.m.Presence

/** `GET /_matrix/client/v3/sync`: what changed since the token [since]; [timeout] in milliseconds. */
@Serializable
@Resource("/_matrix/client/v3/sync")
@HttpMethod(HttpMethodType.GET)
data class Sync(
    val filter: String? = null,
    val since: String? = null,
    @SerialName("full_state") val fullState: Boolean? = null,
    @SerialName("set_presence") val setPresence: Presence? = null,
    val timeout: Long? = null,
) {
    /**
     * nextBatch is the only field without a default, so an answer missing next_batch fails to
     * decode.
     */
    @Serializable
    data class Response(
        @SerialName("next_batch") val nextBatch: String,
        val rooms: Rooms? = null,
        @SerialName("account_data") val accountData: Events? = null,
        val presence: Events? = null,
        @SerialName("to_device") val toDevice: Events? = null,
        @SerialName("device_lists") val deviceLists: DeviceLists? = null,
        @SerialName("device_one_time_keys_count") val oneTimeKeysCount: Map<String, Long>? = null,
    ) {
        /** A list of events, as most parts of the answer carry them. */
        @Serializable
        data class Events(val events: List<ClientEvent> = listOf())

        /**
         * Rooms split by the user's membership, with each map keyed by RoomId.
         */
        @Serializable
        data class Rooms(
            val join: Map<RoomId, JoinedRoom>? = null,
            val invite: Map<RoomId, InvitedRoom>? = null,
            val knock: Map<RoomId, KnockedRoom>? = null,
            val leave: Map<RoomId, LeftRoom>? = null,
        ) {
            /**
             * Every section is optional, so an empty object decodes to a room with all fields
             * null.
             */
            @Serializable
            data class JoinedRoom(
                val timeline: Timeline? = null,
                val state: Events? = null,
                val ephemeral: Events? = null,
                @SerialName("account_data") val accountData: Events? = null,
                @SerialName("unread_notifications") val unreadNotifications: UnreadNotificationCounts? = null,
                val summary: RoomSummary? = null,
            ) {
                @Serializable
                data class UnreadNotificationCounts(
                    @SerialName("notification_count") val notificationCount: Long? = null,
                    @SerialName("highlight_count") val highlightCount: Long? = null,
                )

                @Serializable
                data class RoomSummary(
                    @SerialName("m.heroes") val heroes: List<UserId>? = null,
                    @SerialName("m.joined_member_count") val joinedMemberCount: Long? = null,
                    @SerialName("m.invited_member_count") val invitedMemberCount: Long? = null,
                )
            }

            @Serializable
            data class InvitedRoom(@SerialName("invite_state") val inviteState: Events? = null)

            @Serializable
            data class KnockedRoom(@SerialName("knock_state") val knockState: Events? = null)

            @Serializable
            data class LeftRoom(
                val timeline: Timeline? = null,
                val state: Events? = null,
            )

            /**
             * When limited is true, events were skipped; previousBatch can be passed as from of
             * GetEvents to page back through them.
             */
            @Serializable
            data class Timeline(
                val events: List<ClientEvent>? = null,
                val limited: Boolean? = null,
                @SerialName("prev_batch") val previousBatch: String? = null,
            )
        }

        /**
         * Sets of users, so a user listed twice appears once.
         */
        @Serializable
        data class DeviceLists(
            val changed: Set<UserId>? = null,
            val left: Set<UserId>? = null,
        )
    }
}
