package net.alvetra.trixnity.client.room

import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.EventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership

/** A room as this account sees it, computed from its state and the last sync. */
@Serializable
data class Room(
    val roomId: RoomId,
    val membership: Membership,
    val name: String? = null,
    val heroes: List<UserId> = listOf(),
    val avatarUrl: String? = null,
    val topic: String? = null,
    val isDirect: Boolean = false,
    val encrypted: Boolean = false,
    val lastEventId: EventId? = null,
    val lastRelevantEventTimestamp: Long? = null,
    val unreadMessageCount: Long = 0,
    val joinedMemberCount: Long? = null,
    val invitedMemberCount: Long? = null,
    val inviter: UserId? = null,
    val previousBatch: String? = null,
    val timelineComplete: Boolean = false,
)

/** One event of a room's timeline; [content] is what the client could read of it (decrypted, if it was). */
data class TimelineEvent(
    val event: ClientEvent,
    val content: Result<EventContent>? = Result.success(event.content),
) {
    val eventId: EventId get() = checkNotNull(event.id)
    val roomId: RoomId get() = checkNotNull(event.roomId)
    val sender: UserId get() = checkNotNull(event.sender)
}
