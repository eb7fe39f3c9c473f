/*
 * Turns the room state and global account data that `RoomService` holds into flows of members,
 * power levels and ignored users. Every flow passes through `distinctUntilChanged`, so collectors
 * see only real changes. Every permission check is built on `getPowerLevels`, which falls back to
 * a default when the room has no power-levels event. Ignoring a user writes the whole ignore map
 * back to the server, and the directory search goes straight to the API.
 */
package net.alvetra.trixnity.client.user

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import net.alvetra.trixnity.client.room.RoomService
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.users.SearchUsers
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.m.IgnoredUserListEventContent
import net.alvetra.trixnity.core.model.events.m.room.MemberEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.PowerLevelsEventContent
import kotlinx.serialization.json.JsonObject

/** A member of a room; [name] is the display name, with the user id where two members share it. */
data class RoomUser(
    val roomId: RoomId,
    val userId: UserId,
    val name: String,
    val membership: Membership,
    val avatarUrl: String?,
    val event: ClientEvent,
)

/** Members, their power levels, ignored users and the user directory. */
class UserService(
    private val ownUserId: UserId,
    private val api: MatrixClientServerApiClientImpl,
    private val room: RoomService,
) {
    /**
     * Members come from the room's member state events; an event whose content is not a
     * `MemberEventContent`, or that has no state key, is dropped.
     */
    fun getAll(roomId: RoomId): Flow<List<RoomUser>> = room.getAllState(roomId, RoomService.MEMBER).map { events ->
        val members = events.mapNotNull { event ->
            val content = event.content as? MemberEventContent ?: return@mapNotNull null
            Triple(event, content, UserId(event.stateKey ?: return@mapNotNull null))
        }
        // The count is keyed by the raw display name, null included, and these counts decide which
        // names need the user id added.
        val names = members.groupingBy { it.second.displayName }.eachCount()
        members.map { (event, content, userId) ->
            val displayName = content.displayName?.takeIf { it.isNotBlank() }
            RoomUser(
                roomId = roomId,
                userId = userId,
                name = when {
                    // If two members are called "Ann", each becomes "Ann (@id)"; a member with no
                    // name shows the full user id. The list is then sorted case-insensitively by
                    // this name.
                    displayName == null -> userId.full
                    (names[content.displayName] ?: 0) > 1 -> "$displayName (${userId.full})"
                    else -> displayName
                },
                membership = content.membership,
                avatarUrl = content.avatarUrl,
                event = event,
            )
        }.sortedBy { it.name.lowercase() }
    }.distinctUntilChanged()

    /**
     * The lookup rebuilds the whole member list and emits null while the user is not a member.
     */
    fun getById(roomId: RoomId, userId: UserId): Flow<RoomUser?> =
        getAll(roomId).map { users -> users.find { it.userId == userId } }.distinctUntilChanged()

    /** The room's power levels; without the event, the creator has 100 as the spec says. */
    fun getPowerLevels(roomId: RoomId): Flow<PowerLevelsEventContent> = room.getState(roomId).map { state ->
        state["m.room.power_levels|"]?.content as? PowerLevelsEventContent
            ?: PowerLevelsEventContent(
                users = listOfNotNull(state["m.room.create|"]?.sender).associateWith { 100L },
                stateDefault = 0,
            )
    }.distinctUntilChanged()

    /**
     * A user who is not listed gets `usersDefault`.
     */
    fun getPowerLevel(roomId: RoomId, userId: UserId): Flow<Long> =
        getPowerLevels(roomId).map { it.users[userId] ?: it.usersDefault }.distinctUntilChanged()

    /** Whether this account may send events of [type] (state events when [isState]). */
    fun canSendEvent(roomId: RoomId, type: String, isState: Boolean = false): Flow<Boolean> =
        getPowerLevels(roomId).map { levels ->
            val needed = levels.events[type] ?: if (isState) levels.stateDefault else levels.eventsDefault
            (levels.users[ownUserId] ?: levels.usersDefault) >= needed
        }.distinctUntilChanged()

    /**
     * Each of these compares this account's level with the threshold that the lambda picks from
     * the power levels.
     */
    fun canInvite(roomId: RoomId): Flow<Boolean> = ownLevelAtLeast(roomId) { it.invite }
    fun canKick(roomId: RoomId): Flow<Boolean> = ownLevelAtLeast(roomId) { it.kick }
    fun canBan(roomId: RoomId): Flow<Boolean> = ownLevelAtLeast(roomId) { it.ban }

    /** Whether this account may redact an event of [sender]: own events, or with the redact level. */
    fun canRedact(roomId: RoomId, sender: UserId): Flow<Boolean> =
        if (sender == ownUserId) ownLevelAtLeast(roomId) { 0 } else ownLevelAtLeast(roomId) { it.redact }

    /**
     * This account's level is its entry in `users`, or `usersDefault` when it has none.
     */
    private fun ownLevelAtLeast(roomId: RoomId, level: (PowerLevelsEventContent) -> Long): Flow<Boolean> =
        getPowerLevels(roomId).map { (it.users[ownUserId] ?: it.usersDefault) >= level(it) }.distinctUntilChanged()

    /**
     * The set holds the keys of the ignored-users map, and it is empty when the event is missing
     * or has another content type.
     */
    val ignoredUsers: Flow<Set<UserId>> = room.globalAccountData.map {
        (it[IGNORED_USER_LIST] as? IgnoredUserListEventContent)?.ignoredUsers?.keys.orEmpty()
    }.distinctUntilChanged()

    /** Adds [userId] to the ignored users, or takes them off. */
    suspend fun setIgnored(userId: UserId, ignored: Boolean): Result<Unit> {
        // This reads the current snapshot, not the flow, so the new map is built from whatever was
        // last synced.
        val current = (room.globalAccountData.value[IGNORED_USER_LIST] as? IgnoredUserListEventContent)
            ?.ignoredUsers.orEmpty()
        // An added user maps to an empty object; removing an id that is not in the map leaves the
        // map unchanged.
        val new = if (ignored) current + (userId to JsonObject(mapOf())) else current - userId
        // The whole new map is sent, replacing the account data on the server, and the API call's
        // result is returned as is.
        return api.users.setAccountData(IgnoredUserListEventContent(new), ownUserId)
    }

    /**
     * The search passes through to the user directory API; `limit` null leaves the server's
     * default.
     */
    suspend fun searchUsers(searchTerm: String, limit: Long? = null): Result<SearchUsers.Response> =
        api.users.searchUsers(searchTerm, limit)

    private companion object {
        // This is the account data type that both `ignoredUsers` and `setIgnored` read.
        const val IGNORED_USER_LIST = "m.ignored_user_list"
    }
}
