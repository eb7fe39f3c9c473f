/*
 * Builds the room extras pane as a Decompose child stack of screens and their view models,
 * together with the view model types and the base class those screens share. Callers open settings
 * or a message's details through showRoomSettings or showMetadata, which leave a single none
 * config under the new screen. Screens push further configs onto the same stack through open, and
 * each screen's back pops its own config. RoomActions gives the member list, profile, invite and
 * settings view models one shared power-level state, an eager stateIn helper, and act, which runs
 * an action in the background and reports its failure in error. The export view model loads the
 * room's history, formats its messages and writes them to the chosen file.
 */
package de.taldevel.trixnity.messenger.viewmodel.room.settings

import android.content.Context
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.export.ExportedMessage
import de.taldevel.trixnity.messenger.export.FileBasedExportRoomProperties
import de.taldevel.trixnity.messenger.util.IOOrDefault
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.util.UserSearchHandler
import de.taldevel.trixnity.messenger.util.UserSearchHandlerImpl
import de.taldevel.trixnity.messenger.util.initials
import de.taldevel.trixnity.messenger.util.loadAvatar
import de.taldevel.trixnity.messenger.util.popWhile
import de.taldevel.trixnity.messenger.util.push
import de.taldevel.trixnity.messenger.util.replaceAll
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.key.UserTrustLevel
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.PowerLevelsEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/**
 * The extras pane of a room: its settings and what is opened from them, or a message's details;
 * [Wrapper.None] when closed. Each screen's back goes to the one below.
 */
class ExtrasRouter(private val viewModelContext: ViewModelContext, private val onRoomLeft: () -> Unit) {
    /**
     * There is one case per screen kind, each carrying that screen's view model. None is shown
     * while the pane is closed.
     */
    sealed interface Wrapper {
        class RoomSettings(val viewModel: RoomSettingsViewModel) : Wrapper
        class AddMember(val viewModel: AddMembersViewModel) : Wrapper
        class ExportRoom(val viewModel: ExportRoomViewModel) : Wrapper
        class UserProfile(val viewModel: UserProfileViewModel) : Wrapper
        class TimelineElementMetadata(val viewModel: TimelineElementMetadataViewModel) : Wrapper
        data object None : Wrapper
    }

    /**
     * Picks which screen a config builds in the child factory below.
     */
    private enum class Kind { NONE, SETTINGS, ADD_MEMBER, EXPORT, PROFILE, METADATA }

    /** A screen of [kind] for the room [roomId] of [userId], with [argument]; told apart by identity. */
    private class Config(val kind: Kind, val userId: UserId? = null, val roomId: RoomId? = null, val argument: Any? = null)

    /**
     * This config sits at the bottom of every stack the router builds, so popping the last screen
     * lands on None and closes the pane.
     */
    private val none = Config(Kind.NONE)
    private val navigation = StackNavigation<Config>()

    /**
     * With no serializer the stack is not saved and restored. The configs carry plain objects,
     * such as a timeline holder, as their arguments.
     */
    val stack: Value<ChildStack<*, Wrapper>> = viewModelContext.childStack(
        source = navigation,
        serializer = null,
        initialConfiguration = none,
        key = "extras",
        childFactory = { config, componentContext ->
            val context = ViewModelContextImpl(componentContext, viewModelContext.di)
            val scope = context.coroutineScope
            val userId = config.userId ?: return@childStack Wrapper.None
            val roomId = checkNotNull(config.roomId)
            val client = viewModelContext.matrixMessenger.clients.value.getValue(userId)
            val pop = { navigation.popWhile({ it === config }) }
            fun open(kind: Kind, argument: Any? = null) = navigation.push(Config(kind, userId, roomId, argument))
            val profile = { member: UserId -> open(Kind.PROFILE, member) }
            when (config.kind) {
                // Leaving the room first empties the pane and then tells the owner. The settings'
                // own close only empties the pane.
                Kind.SETTINGS -> Wrapper.RoomSettings(
                    RoomSettingsViewModelImpl(
                        context, client, roomId,
                        MemberListViewModelImpl(scope, client, roomId, { open(Kind.ADD_MEMBER) }, profile),
                        { open(Kind.EXPORT) }, { close(); onRoomLeft() }, ::close,
                    )
                )

                Kind.ADD_MEMBER -> Wrapper.AddMember(AddMembersViewModelImpl(scope, client, roomId, pop))
                // The export view model takes the whole context rather than just its scope,
                // because it reads the content resolver and the texts from di.
                Kind.EXPORT -> Wrapper.ExportRoom(ExportRoomViewModelImpl(context, client, roomId, pop))
                // A profile config's argument is always the member's UserId, as passed by profile
                // above.
                Kind.PROFILE -> Wrapper.UserProfile(UserProfileViewModelImpl(scope, client, roomId, config.argument as UserId, pop))
                Kind.METADATA -> Wrapper.TimelineElementMetadata(object : TimelineElementMetadataViewModel {
                    // The history follows repliedElement until it is null and is then reversed. If
                    // C replies to B, which replies to A, opening C gives [A, B, C]. The list is
                    // fixed when the screen is built.
                    override val elementHistory = MutableStateFlow(
                        generateSequence(config.argument as TimelineElementHolderViewModel) { it.repliedElement.value }.toList().reversed()
                    )

                    override fun openUserProfile(userId: UserId) = profile(userId)
                    override fun back() = pop()
                })

                // Needed for the when to be exhaustive, although the none config already returned
                // None above.
                Kind.NONE -> Wrapper.None
            }
        },
    )

    /**
     * Replaces the whole stack, so whatever was open before, including another room's screens, is
     * dropped. Back from settings then closes the pane.
     */
    fun showRoomSettings(userId: UserId, roomId: RoomId) = navigation.replaceAll(none, Config(Kind.SETTINGS, userId, roomId))

    fun showMetadata(userId: UserId, roomId: RoomId, holder: TimelineElementHolderViewModel) =
        navigation.replaceAll(none, Config(Kind.METADATA, userId, roomId, holder))

    /**
     * Leaves only none, which shows Wrapper.None.
     */
    fun close() = navigation.replaceAll(none)
}

/** A message's details: the chain of messages it replies to, itself last. */
interface TimelineElementMetadataViewModel {
    val elementHistory: StateFlow<List<TimelineElementHolderViewModel>?>
    fun openUserProfile(userId: UserId)
    fun back()
}

/** The role of a member and changing it; [Role.level] is its power level. */
interface ChangePowerLevelViewModel {
    /**
     * Levels are the power levels the roles stand for. roleOf maps any level back to the highest
     * role it reaches, so 75 is MODERATOR and 100 or more is ADMIN.
     */
    enum class Role(val level: Long) { ADMIN(100), MODERATOR(50), USER(0) }

    val role: StateFlow<Role>
    val canChangeRole: StateFlow<Boolean>
    fun changeRole(role: Role)
}

/** The room's members (joined, invited, banned) with their roles. */
interface MemberListViewModel {
    val members: StateFlow<List<MemberListElementViewModel>>
    val canInvite: StateFlow<Boolean>
    fun addMembers()
    fun openUserProfile(userId: UserId)
}

interface MemberListElementViewModel {
    val userId: UserId
    val name: String
    val initials: String
    val image: ByteArray?
    val role: ChangePowerLevelViewModel.Role
    val membership: Membership
}

/** A member of a room: who they are, their role, and kicking, banning and blocking (ignoring) them. */
interface UserProfileViewModel {
    val userId: UserId
    val name: StateFlow<String>
    val image: StateFlow<ByteArray?>
    val trustLevel: StateFlow<UserTrustLevel?>
    val membership: StateFlow<Membership>
    val isBlocked: StateFlow<Boolean>
    val isMe: Boolean
    val canKick: StateFlow<Boolean>
    val canBan: StateFlow<Boolean>
    val canUnban: StateFlow<Boolean>
    val changePowerLevelViewModel: ChangePowerLevelViewModel
    val error: StateFlow<String?>
    fun kick()
    fun ban()
    fun unban()
    fun block(blocked: Boolean)
    fun back()
}

/** The users picked ([groupUsers]) from the search to be invited into the room. */
interface AddMembersViewModel {
    val potentialMembersViewModel: PotentialMembersViewModel
    val groupUsers: StateFlow<List<Search.SearchUserElement>>
    val isInviting: StateFlow<Boolean>
    val error: StateFlow<String?>
    fun addUserToGroup(user: Search.SearchUserElement)
    fun removeUserFromGroup(user: Search.SearchUserElement)
    fun invite()
    fun back()
}

/** The search for users to invite. */
interface PotentialMembersViewModel : UserSearchHandler

/** Exports the room's messages as [properties] say; [result] tells where it went or what failed. */
interface ExportRoomViewModel {
    val properties: MutableStateFlow<FileBasedExportRoomProperties?>
    val isExporting: StateFlow<Boolean>
    val result: StateFlow<String?>
    fun export()
    fun back()
}

/** A base for the view models that act on a room with [client]; [error] of the last failed action. */
abstract class RoomActions(protected val scope: CoroutineScope, protected val client: MatrixClient, protected val roomId: RoomId) {
    /**
     * Holds the message of the most recent failed act. It is cleared each time a new act starts.
     */
    val error = MutableStateFlow<String?>(null)
    /**
     * Starts from an empty PowerLevelsEventContent until the room's levels arrive, so any check
     * made before then sees that class's defaults.
     */
    protected val levels = client.user.getPowerLevels(roomId).stateIn(scope, SharingStarted.Eagerly, PowerLevelsEventContent())
    /**
     * Turns any flow into a StateFlow that collects at once in scope and shows initial until the
     * first value.
     */
    protected fun <T> Flow<T>.state(initial: T) = stateIn(scope, SharingStarted.Eagerly, initial)
    /**
     * A user without an entry of their own gets the room's usersDefault.
     */
    protected fun PowerLevelsEventContent.of(userId: UserId) = users[userId] ?: usersDefault
    /**
     * Sets busy and clears error at once, before the action runs, so the UI reacts immediately. A
     * failed Result puts its message in error, and busy is cleared after the action returns.
     */
    protected fun act(busy: MutableStateFlow<Boolean>? = null, action: suspend () -> Result<*>) {
        busy?.value = true
        error.value = null
        scope.launch {
            action().onFailure { error.value = it.errorMessage() }
            busy?.value = false
        }
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
class MemberListViewModelImpl(
    scope: CoroutineScope,
    client: MatrixClient,
    roomId: RoomId,
    private val onAddMembers: () -> Unit,
    private val onOpenUserProfile: (UserId) -> Unit,
) : MemberListViewModel, RoomActions(scope, client, roomId) {
    private data class Element(
        override val userId: UserId,
        override val name: String,
        override val initials: String,
        override val image: ByteArray?,
        override val role: ChangePowerLevelViewModel.Role,
        override val membership: Membership,
    ) : MemberListElementViewModel

    /**
     * mapLatest drops the work for an older pair of members and levels when a newer one arrives,
     * so a stale list's avatars are not all loaded.
     */
    override val members: StateFlow<List<MemberListElementViewModel>> = combine(client.user.getAll(roomId), levels) { users, levels -> users to levels }
        .mapLatest { (users, levels) ->
            users.filter { it.membership != Membership.LEAVE }.map {
                // Members who left are hidden, and every other membership stays. Avatars are
                // loaded one after another within each emission.
                Element(it.userId, it.name, initials(it.name), client.loadAvatar(it.avatarUrl), roleOf(levels.of(it.userId)), it.membership)
            }
        }.state(listOf())
    override val canInvite = client.user.canInvite(roomId).state(false)
    override fun addMembers() = onAddMembers()
    override fun openUserProfile(userId: UserId) = onOpenUserProfile(userId)
}

@OptIn(ExperimentalCoroutinesApi::class)
class UserProfileViewModelImpl(
    scope: CoroutineScope,
    client: MatrixClient,
    roomId: RoomId,
    override val userId: UserId,
    private val onBack: () -> Unit,
) : UserProfileViewModel, RoomActions(scope, client, roomId) {
    /**
     * This is null until the member is known, or when the user is not in the room. The flows below
     * turn that into the full user id and LEAVE.
     */
    private val member = client.user.getById(roomId, userId).state(null)
    override val name = member.map { it?.name ?: userId.full }.state(userId.full)
    /**
     * distinctUntilChanged means the avatar is loaded again only when its URL changes, not on
     * every other change to the member.
     */
    override val image = member.map { it?.avatarUrl }.distinctUntilChanged().mapLatest { client.loadAvatar(it) }.state(null)
    /**
     * The trust level is read once, when collection starts, and a failed lookup shows as null.
     */
    override val trustLevel = flow { emit(runCatching { client.crossSigning.getTrustLevel(userId) }.getOrNull()) }.state(null)
    override val membership = member.map { it?.membership ?: Membership.LEAVE }.state(Membership.LEAVE)
    override val isBlocked = client.user.ignoredUsers.map { userId in it }.state(false)
    override val isMe = userId == client.userId

    /** [can] holds and this account outranks the member, who is in one of [memberships]. */
    private fun allowed(can: Flow<Boolean>, vararg memberships: Membership) = combine(can, levels, membership) { can, levels, membership ->
        can && levels.of(client.userId) > levels.of(userId) && membership in memberships
    }.state(false)

    /**
     * The rank check is strict. With an own level of 50 and a member at 50, kicking is off; at 100
     * against 50 it is on.
     */
    override val canKick = allowed(client.user.canKick(roomId), Membership.JOIN, Membership.INVITE, Membership.KNOCK)
    /**
     * Banning also covers members who already left. Unbanning applies only to banned ones.
     */
    override val canBan = allowed(client.user.canBan(roomId), Membership.JOIN, Membership.INVITE, Membership.KNOCK, Membership.LEAVE)
    override val canUnban = allowed(client.user.canBan(roomId), Membership.BAN)
    override val changePowerLevelViewModel = object : ChangePowerLevelViewModel {
        // Shows USER until the room's levels arrive.
        override val role = levels.map { roleOf(it.of(userId)) }.state(ChangePowerLevelViewModel.Role.USER)
        // isMe lets a user change their own role without outranking themselves, as long as they
        // may send power level events.
        override val canChangeRole = combine(client.user.canSendEvent(roomId, "m.room.power_levels", true), levels) { can, levels ->
            can && (isMe || levels.of(client.userId) > levels.of(userId))
        }.state(false)

        // Builds the new content from the levels known at the moment of the call and replaces only
        // this member's entry. Every other user and setting is sent back unchanged.
        override fun changeRole(role: ChangePowerLevelViewModel.Role) =
            act { client.room.sendState(roomId, levels.value.let { it.copy(users = it.users + (userId to role.level)) }) }
    }

    override fun kick() = act { client.api.rooms.kickUser(roomId, userId) }
    override fun ban() = act { client.api.rooms.banUser(roomId, userId) }
    override fun unban() = act { client.api.rooms.unbanUser(roomId, userId) }
    override fun block(blocked: Boolean) = act { client.user.setIgnored(userId, blocked) }
    override fun back() = onBack()
}

class AddMembersViewModelImpl(
    scope: CoroutineScope,
    client: MatrixClient,
    roomId: RoomId,
    private val onBack: () -> Unit,
) : AddMembersViewModel, RoomActions(scope, client, roomId) {
    /**
     * The whole search is delegated to a UserSearchHandlerImpl running in this screen's scope.
     */
    override val potentialMembersViewModel: PotentialMembersViewModel = object : PotentialMembersViewModel, UserSearchHandler by UserSearchHandlerImpl(client, scope) {}
    override val groupUsers = MutableStateFlow(listOf<Search.SearchUserElement>())
    override val isInviting = MutableStateFlow(false)
    override fun addUserToGroup(user: Search.SearchUserElement) {
        // Deduplicates by user id, so picking the same user from two searches adds them only once.
        if (groupUsers.value.none { it.userId == user.userId }) groupUsers.value += user
    }

    override fun removeUserFromGroup(user: Search.SearchUserElement) {
        // Removes the first element equal to user, as List minus does.
        groupUsers.value -= user
    }

    override fun invite() = act(isInviting) {
        // Invites users one by one and stops at the first failure, whose Result is passed to act.
        // Users invited before it stay invited, and the screen goes back only when every invite
        // succeeded.
        runCatching { groupUsers.value.forEach { client.api.rooms.inviteUser(roomId, it.userId).getOrThrow() } }.onSuccess { onBack() }
    }

    override fun back() = onBack()
}

class ExportRoomViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val client: MatrixClient,
    private val roomId: RoomId,
    private val onBack: () -> Unit,
) : ExportRoomViewModel {
    /**
     * Stays null until the UI has chosen a target file and format.
     */
    override val properties = MutableStateFlow<FileBasedExportRoomProperties?>(null)
    override val isExporting = MutableStateFlow(false)
    override val result = MutableStateFlow<String?>(null)

    override fun export() {
        // Does nothing while no export properties are set.
        val properties = properties.value ?: return
        isExporting.value = true
        viewModelContext.coroutineScope.launch {
            // result ends up holding either the done message with the file's path or the failure's
            // message.
            result.value = runCatching {
                // Keeps loading older history while loadBefore returns true. Any failed load ends
                // the export.
                while (client.room.loadBefore(roomId).getOrThrow()) continue
                // Names are read once from the member list. Senders not found there are written by
                // their full user id.
                val names = client.user.getAll(roomId).first().associate { it.userId to it.name }
                // Events that are not room messages, or whose content failed to decode, are left
                // out.
                val messages = client.room.getTimeline(roomId).first().mapNotNull { event ->
                    val content = event.content?.getOrNull() as? RoomMessageEventContent ?: return@mapNotNull null
                    // An event without an origin timestamp is dated at the epoch. Times use the
                    // device's time zone.
                    val time = Instant.fromEpochMilliseconds(event.event.originTimestamp ?: 0).toLocalDateTime(TimeZone.currentSystemDefault())
                    // Hour 9 and minute 5 give "09:05", written after the date.
                    ExportedMessage("${time.date} %02d:%02d".format(time.hour, time.minute), names[event.sender] ?: event.sender.full, content.body)
                }
                val resolver = viewModelContext.di.get<Context>().contentResolver
                withContext(Dispatchers.IOOrDefault) {
                    // Mode "wt" truncates an existing file, so a repeated export replaces the
                    // file's content instead of appending to it. The write runs on the
                    // IO-or-default dispatcher.
                    checkNotNull(resolver.openOutputStream(properties.path, "wt")).use { it.write(properties.format(messages).encodeToByteArray()) }
                }
                viewModelContext.di.get<I18nView>().exportRoomDone(properties.path.toString())
            }.getOrElse { it.errorMessage() }
            isExporting.value = false
        }
    }

    override fun back() = onBack()
}
