/*
 * Screens that create a room for one account. A shared base ignores overlapping requests and runs
 * the given creation. On success it closes the screen and opens the new room for that account. The
 * direct-chat screen first looks for a joined direct room whose only hero is the user. Otherwise
 * it creates a trusted private room, invites the user and records the room in the account's
 * direct-chat account data.
 */
package de.taldevel.trixnity.messenger.viewmodel.roomlist

import de.taldevel.trixnity.messenger.util.UserSearchHandler
import de.taldevel.trixnity.messenger.util.UserSearchHandlerImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.room.RoomService
import net.alvetra.trixnity.clientserverapi.model.rooms.CreateRoom
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.DirectEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership

/** A screen that makes a room with users found through [userSearch]; [isCreating] while the server works. */
interface CreateNewRoomViewModel {
    val userSearch: UserSearchHandler
    val isCreating: StateFlow<Boolean>
    val error: StateFlow<String?>
    fun back()
}

/**
 * A new direct chat with a user of the directory (the existing one when there is one), or the way
 * on to a new group or the search of public groups.
 */
interface CreateNewChatViewModel : CreateNewRoomViewModel {
    fun createChatWith(userId: UserId)
    fun createNewGroup()
    fun searchGroup()
}

/** Runs [create] for [userId]'s account, then opens the room it made. */
abstract class CreateNewRoomViewModelImpl(
    viewModelContext: ViewModelContext,
    userId: UserId,
    private val onBack: () -> Unit,
    private val onRoomSelected: (UserId, RoomId) -> Unit,
) : CreateNewRoomViewModel, ViewModelContext by viewModelContext {
    /**
     * Throws at construction when no client is open for userId.
     */
    protected val client: MatrixClient = checkNotNull(matrixMessenger.clients.value[userId])
    override val userSearch = UserSearchHandlerImpl(client, coroutineScope)
    override val isCreating = MutableStateFlow(false)
    override val error = MutableStateFlow<String?>(null)
    override fun back() = onBack()

    protected fun createRoom(create: suspend () -> Result<RoomId>) {
        // A second call while one creation runs is ignored.
        if (isCreating.value) return
        isCreating.value = true
        coroutineScope.launch {
            // The screen is closed before the room is opened, both for this client's account.
            create().onSuccess { roomId ->
                onBack()
                onRoomSelected(client.userId, roomId)
            }.onFailure { error.value = it.message }
            // Reset after success and failure alike, so another attempt is possible.
            isCreating.value = false
        }
    }
}

/**
 * The router's close is this screen's back, so a created chat leaves the pane on the room list.
 */
class CreateNewChatViewModelImpl(
    viewModelContext: ViewModelContext,
    userId: UserId,
    private val router: RoomListRouter,
    onRoomSelected: (UserId, RoomId) -> Unit,
) : CreateNewRoomViewModelImpl(viewModelContext, userId, router::close, onRoomSelected), CreateNewChatViewModel {
    override fun createChatWith(userId: UserId) = createRoom {
        val existing = client.room.rooms.value.values.find {
            // Matches only when the heroes are exactly this user. A direct room whose heroes are
            // [@a:x] matches createChatWith(@a:x); one with two heroes does not.
            it.isDirect && it.membership == Membership.JOIN && it.heroes == listOf(userId)
        }
        // An existing room is reused without any server call.
        if (existing != null) Result.success(existing.roomId)
        else client.api.rooms.createRoom(
            invite = setOf(userId), isDirect = true, preset = CreateRoom.Request.Preset.TRUSTED_PRIVATE,
        ).onSuccess { roomId ->
            val direct = (client.room.globalAccountData.value[RoomService.DIRECT] as? DirectEventContent)?.mappings.orEmpty()
            // The room id is appended to this user's entry of the direct mapping, and other users'
            // entries are kept. The result of setAccountData is not checked, and the createRoom
            // result passes on unchanged.
            client.api.users.setAccountData(
                DirectEventContent(direct + (userId to (direct[userId].orEmpty() + roomId))), client.userId,
            )
        }
    }

    override fun createNewGroup() = router.showCreateNewGroup(client.userId)
    override fun searchGroup() = router.showSearchGroup(client.userId)
}
