/*
 * Builds the room-list pane's state across every open account of the messenger. Rooms from all
 * clients are merged, filtered by the search term while search shows, and sorted with invites
 * first and newest activity next. They are then mapped to element view models cached by room id.
 * Sync errors and unverified accounts are gathered the same way, and the header's accounts come
 * from AccountViewModelImpl. Actions go to the router, to the onRoomSelected callback or to the
 * client API, with failures landing in an error flow.
 */
package de.taldevel.trixnity.messenger.viewmodel.roomlist

import de.taldevel.trixnity.messenger.viewmodel.verification.unverifiedAccounts as unverifiedAccountsOf
import android.content.Intent
import android.net.Uri
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.util.ActivityGetter
import de.taldevel.trixnity.messenger.util.initials
import de.taldevel.trixnity.messenger.util.loadAvatar
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.SyncState
import net.alvetra.trixnity.client.room.Room
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/** The accounts whose sync fails; [failedForAll] when no account syncs. */
data class SyncStates(val failedFor: List<UserId> = listOf(), val failedForAll: Boolean = false) {
    /**
     * Full user ids joined by ", ".
     */
    fun joinFailedToString(): String = failedFor.joinToString { it.full }
}

/**
 * The room list of all accounts of the profile, newest first with invites on top, filtered by
 * [searchTerm] while [showSearch]; the header's account actions and the sync state.
 */
interface RoomListViewModel {
    val accountViewModel: AccountViewModel
    val rooms: StateFlow<List<RoomListElementViewModel>>
    val selectedRoomId: StateFlow<RoomId?>
    fun selectRoom(roomId: RoomId)

    /** True when the profile has one account, so a new room needs no choice of account. */
    val canCreateNewRoomWithAccount: StateFlow<Boolean>
    fun createNewRoom()
    fun createNewRoomFor(userId: UserId)
    val syncStates: StateFlow<SyncStates>

    /** Accounts whose device is not verified yet. */
    val unverifiedAccounts: StateFlow<List<UserId>>
    fun verifyAccount(userId: UserId)
    val showSearch: StateFlow<Boolean>
    val searchTerm: TextFieldViewModel
    fun toggleSearch()
    fun showAccountsOverview()

    /** Opens a mail to the configured send-logs address. */
    fun sendLogs()
    fun closeProfile()
}

/**
 * flatMapLatest and mapLatest are experimental coroutine API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RoomListViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val router: RoomListRouter,
    private val onRoomSelected: (UserId, RoomId) -> Unit,
) : RoomListViewModel, ViewModelContext by viewModelContext {
    private val clients = matrixMessenger.clients
    override val accountViewModel = AccountViewModelImpl(viewModelContext, router)
    override val selectedRoomId = MutableStateFlow<RoomId?>(null)
    override val showSearch = MutableStateFlow(false)
    override val searchTerm = TextFieldViewModelImpl()
    /**
     * One element view model per room id, reused on every emission so its flows are not restarted;
     * entries stay for the life of this view model.
     */
    private val elements = mutableMapOf<RoomId, RoomListElementViewModelImpl>()

    /**
     * flatMapLatest drops the old subscriptions when the clients change, and with no clients an
     * empty list is emitted directly. The term is empty while search is hidden, and every name
     * contains the empty string, so then all rooms pass. Rooms come out invites first, then by
     * last relevant event time descending, with a missing time counted as 0. Example: an invite at
     * 5, a joined room at 10 and a joined room without a time come out in that order.
     */
    override val rooms = clients.flatMapLatest { clients ->
        if (clients.isEmpty()) flowOf(listOf())
        else combine(clients.values.map { client -> client.room.rooms.map { it.values.map { room -> client to room } } }) {
            // The per-client lists are joined into one; a room seen by two accounts is then kept
            // once, with the account that came first.
            it.toList().flatten()
        }
    }.combine(combine(showSearch, searchTerm) { show, term -> if (show) term.text.trim() else "" }) { rooms, term ->
        rooms.distinctBy { it.second.roomId }
            .filter { (_, room) -> room.name.orEmpty().contains(term, ignoreCase = true) }
            .sortedWith(
                compareByDescending<Pair<MatrixClient, Room>> { it.second.membership == Membership.INVITE }
                    .thenByDescending { it.second.lastRelevantEventTimestamp ?: 0L }
            )
            .map { (client, room) -> elements.getOrPut(room.roomId) { RoomListElementViewModelImpl(client, room.roomId, coroutineScope) } }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, listOf())

    override fun selectRoom(roomId: RoomId) {
        // Rooms not in the cache are ignored; the cached element gives the account the room
        // belongs to.
        val element = elements[roomId] ?: return
        selectedRoomId.value = roomId
        onRoomSelected(element.userId, roomId)
    }

    /**
     * The initial value comes from the current clients, so the first read is already right.
     */
    override val canCreateNewRoomWithAccount = clients.map { it.size == 1 }
        .stateIn(coroutineScope, SharingStarted.Eagerly, clients.value.size == 1)

    /**
     * Opens the new-chat screen only when there is exactly one account; with none or several
     * nothing happens.
     */
    override fun createNewRoom() = clients.value.keys.singleOrNull()?.let(::createNewRoomFor) ?: Unit
    override fun createNewRoomFor(userId: UserId) = router.showCreateNewChat(userId)

    override val syncStates = clients.flatMapLatest { clients ->
        if (clients.isEmpty()) flowOf(SyncStates())
        else combine(clients.values.map { client -> client.syncState.map { client.userId to it } }) { states ->
            val failed = states.filter { it.second == SyncState.ERROR }.map { it.first }
            // failedForAll is true only when every account fails. With two accounts and one in
            // ERROR, failedFor holds that one and failedForAll is false. No clients give the
            // default, with nothing failed.
            SyncStates(failed, failed.size == states.size)
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, SyncStates())

    /**
     * Eager with an empty start, like the other lists here.
     */
    override val unverifiedAccounts = unverifiedAccountsOf(matrixMessenger).stateIn(coroutineScope, SharingStarted.Eagerly, listOf())
    override fun verifyAccount(userId: UserId) = router.onVerifyAccount(userId)

    override fun toggleSearch() {
        showSearch.value = !showSearch.value
    }

    override fun showAccountsOverview() = router.showAccountsOverview()

    override fun sendLogs() {
        val config = di.get<MatrixMessengerConfiguration>()
        // Without a configured address nothing happens, and without an ActivityGetter no mail is
        // started.
        val address = config.sendLogsEmailAddress ?: return
        // The subject is the app name plus " logs", URL-encoded into the mailto URI.
        di.getOrNull<ActivityGetter>()?.invoke()?.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address?subject=${Uri.encode("${config.appName} logs")}"))
        )
    }

    override fun closeProfile() {
        // Runs in the view model's scope, since closing the profile suspends.
        coroutineScope.launch { di.get<MatrixMultiMessenger>().closeProfile() }
    }
}

/** An account of the profile as the header and the account menu show it. */
class Account(val userId: UserId, val displayName: String, val initials: String, val avatar: ByteArray?)

/**
 * The accounts of the profile; [activeAccount] is the only one, or null while there are several.
 */
interface AccountViewModel {
    val accounts: StateFlow<List<Account>>
    val activeAccount: StateFlow<Account?>
    fun showUserSettings()
    fun showAppInfo()
}

@OptIn(ExperimentalCoroutinesApi::class)
class AccountViewModelImpl(
    viewModelContext: ViewModelContext,
    private val router: RoomListRouter,
) : AccountViewModel, ViewModelContext by viewModelContext {
    /**
     * Accounts are sorted by full user id. A null or blank display name falls back to the
     * localpart, which also gives the initials. mapLatest cancels an avatar still loading when the
     * name or URL changes again.
     */
    override val accounts = matrixMessenger.clients.flatMapLatest { clients ->
        if (clients.isEmpty()) flowOf(listOf())
        else combine(clients.values.sortedBy { it.userId.full }.map { client ->
            combine(client.displayName, client.avatarUrl) { name, url -> name to url }.mapLatest { (name, url) ->
                val displayName = name?.takeIf { it.isNotBlank() } ?: client.userId.localpart
                Account(client.userId, displayName, initials(displayName), client.loadAvatar(url))
            }
        }) { it.toList() }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, listOf())
    /**
     * Null with no account or with several.
     */
    override val activeAccount = accounts.map { it.singleOrNull() }.stateIn(coroutineScope, SharingStarted.Eagerly, null)
    override fun showUserSettings() = router.showUserSettings()
    override fun showAppInfo() = router.showAppInfo()
}

/**
 * One room of the list: its name, avatar, last message and unread count, or an invite or knock
 * with its answers, or a room left (archived) that can be forgotten.
 */
interface RoomListElementViewModel {
    val roomId: RoomId
    val roomName: StateFlow<String?>
    val initials: StateFlow<String>
    val avatar: StateFlow<ByteArray?>
    val lastMessage: StateFlow<String?>
    val unreadMessages: StateFlow<Long>
    val isDirect: StateFlow<Boolean?>
    val isInvite: StateFlow<Boolean?>
    val isKnock: StateFlow<Boolean?>
    val isArchived: StateFlow<Boolean>
    val error: StateFlow<String?>
    fun acceptInvite()

    /** Rejects an invite or withdraws a knock. */
    fun leave()
    fun forget()
}

class RoomListElementViewModelImpl(
    private val client: MatrixClient,
    override val roomId: RoomId,
    private val coroutineScope: CoroutineScope,
) : RoomListElementViewModel {
    /**
     * The account that selectRoom hands to onRoomSelected.
     */
    val userId = client.userId
    private val room = client.room.getById(roomId)
    /**
     * Flows here run only while observed, unlike the eager flows of the list.
     */
    private fun <T> Flow<T>.state(initial: T) = stateIn(coroutineScope, SharingStarted.WhileSubscribed(), initial)
    /**
     * While the room is null each field shows its initial value.
     */
    private fun <T> field(initial: T, value: (Room) -> T) = room.map { it?.let(value) ?: initial }.state(initial)

    /**
     * Falls back to the full room id when the room has no name.
     */
    override val roomName = field(null) { it.name ?: it.roomId.full }
    override val initials = field("") { initials(it.name ?: "") }
    override val avatar = room.map { it?.avatarUrl }.mapLatest { client.loadAvatar(it) }.state(null)
    /**
     * The latest event whose content reads as a room message gives the preview; events that failed
     * to read or are of other types are skipped.
     */
    override val lastMessage = client.room.getTimeline(roomId).map { events ->
        events.lastOrNull { it.content?.getOrNull() is RoomMessageEventContent }
            ?.let { (it.content?.getOrNull() as RoomMessageEventContent).body }
    }.state(null)
    override val unreadMessages = field(0L) { it.unreadMessageCount }
    override val isDirect = field(null) { it.isDirect }
    override val isInvite = field(null) { it.membership == Membership.INVITE }
    override val isKnock = field(null) { it.membership == Membership.KNOCK }
    /**
     * Left and banned rooms both count as archived.
     */
    override val isArchived = field(false) { it.membership == Membership.LEAVE || it.membership == Membership.BAN }
    override val error = MutableStateFlow<String?>(null)

    private fun act(action: suspend () -> Result<*>) {
        // A success clears the error, and a failure puts its message in it.
        coroutineScope.launch { error.value = action().exceptionOrNull()?.message }
    }

    override fun acceptInvite() = act { client.api.rooms.joinRoom(roomId) }
    override fun leave() = act { client.api.rooms.leaveRoom(roomId) }
    override fun forget() = act { client.room.forgetRoom(roomId) }
}
