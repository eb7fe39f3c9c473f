/*
 * Builds the room settings screen on the shared RoomActions base. Each section is an object that
 * reads the shared flows and sends its changes through act or an approvable text field, so every
 * failed change lands in the one error. Room state comes from client.room.getState, permission
 * checks come from can, and each change is sent as a state event or a server API call. The
 * sections are created in declaration order, which matters where one section reads another.
 * Export, leave and close are handed to the callbacks the router passed in.
 */
package de.taldevel.trixnity.messenger.viewmodel.room.settings

import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.initials
import de.taldevel.trixnity.messenger.util.loadAvatar
import de.taldevel.trixnity.messenger.viewmodel.ApprovableTextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.ApprovableTextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.settings.AvatarCutterViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.AvatarCutterViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import io.ktor.http.ContentType
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.clientserverapi.model.push.SetPushRule
import net.alvetra.trixnity.core.model.RoomAliasId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.events.StateEventContent
import net.alvetra.trixnity.core.model.events.m.PushRulesEventContent
import net.alvetra.trixnity.core.model.events.m.room.AvatarEventContent
import net.alvetra.trixnity.core.model.events.m.room.CanonicalAliasEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent.HistoryVisibility
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent.JoinRule
import net.alvetra.trixnity.core.model.events.m.room.NameEventContent
import net.alvetra.trixnity.core.model.events.m.room.TopicEventContent
import net.alvetra.trixnity.core.model.push.PushAction
import net.alvetra.trixnity.core.model.push.PushRuleKind

/** The settings of a room, in sections; [error] of the last change that failed. */
interface RoomSettingsViewModel {
    val error: StateFlow<String?>
    val leaveRoomWarningOpen: MutableStateFlow<Boolean>
    val changeRoomAvatarViewModel: ChangeRoomAvatarViewModel
    val roomSettingsNameViewModel: RoomSettingsNameViewModel
    val roomSettingsTopicViewModel: RoomSettingsTopicViewModel
    val roomSettingsAliasViewModel: RoomSettingsAliasViewModel
    val roomSettingsJoinRulesViewModel: RoomSettingsJoinRulesViewModel
    val roomSettingsHistoryVisibilityViewModel: RoomSettingsHistoryVisibilityViewModel
    val roomSettingsSecurityViewModel: RoomSettingsSecurityViewModel
    val roomSettingsNotificationsViewModel: RoomSettingsNotificationsViewModel
    val memberListViewModel: MemberListViewModel
    fun exportRoom()
    fun leaveRoom()
    fun close()
}

/** The room's avatar; [avatarCutter] while the user cuts a new one. */
interface ChangeRoomAvatarViewModel {
    val avatar: StateFlow<ByteArray?>
    val initials: StateFlow<String>
    val canChangeAvatar: StateFlow<Boolean>
    val avatarCutter: StateFlow<AvatarCutterViewModel?>
    fun changeAvatar(image: ByteArray)
}

interface RoomSettingsNameViewModel {
    val canChangeRoomName: StateFlow<Boolean>
    val roomName: ApprovableTextFieldViewModel
}

interface RoomSettingsTopicViewModel {
    val canChangeRoomTopic: StateFlow<Boolean>
    val roomTopic: ApprovableTextFieldViewModel
}

/** The room's address (canonical alias), shown for public rooms. */
interface RoomSettingsAliasViewModel {
    val showRoomAliasSettings: StateFlow<Boolean>
    val canChangeRoomAlias: StateFlow<Boolean>
    val roomAlias: ApprovableTextFieldViewModel
}

interface RoomSettingsJoinRulesViewModel {
    val canChangeJoinRule: StateFlow<Boolean>
    val joinRule: StateFlow<JoinRule>
    val isJoinRuleChanging: StateFlow<Boolean>
    val availableRoomJoinStates: StateFlow<List<JoinRule>?>
    fun changeJoinRule(joinRule: JoinRule)
}

interface RoomSettingsHistoryVisibilityViewModel {
    val canChangeHistoryVisibility: StateFlow<Boolean>
    val historyVisibility: StateFlow<HistoryVisibility>
    val isHistoryVisibilityChanging: StateFlow<Boolean>
    val isEncrypted: StateFlow<Boolean>
    fun changeHistoryVisibility(historyVisibility: HistoryVisibility)
}

/** Encryption, which can be turned on (after a warning) but not off. */
interface RoomSettingsSecurityViewModel {
    val isChat: StateFlow<Boolean>
    val isEncrypted: StateFlow<Boolean>
    val canEnableEncryption: StateFlow<Boolean>
    val enableEncryptionWarningOpen: StateFlow<Boolean>
    fun openEnableEncryptionWarning()
    fun enableEncryption()
    fun closeEnableEncryptionWarning()
}

/** Muting the room: a push rule for the room that does not notify. */
interface RoomSettingsNotificationsViewModel {
    val isMuted: StateFlow<Boolean>
    fun setMuted(muted: Boolean)
}

@OptIn(ExperimentalCoroutinesApi::class)
class RoomSettingsViewModelImpl(
    viewModelContext: ViewModelContext,
    client: MatrixClient,
    roomId: RoomId,
    override val memberListViewModel: MemberListViewModel,
    private val onExportRoom: () -> Unit,
    private val onLeft: () -> Unit,
    private val onClose: () -> Unit,
) : RoomSettingsViewModel, RoomActions(viewModelContext.coroutineScope, client, roomId) {
    private val i18n = viewModelContext.di.get<I18nView>()
    override val leaveRoomWarningOpen = MutableStateFlow(false)
    private val room = client.room.getById(roomId).state(null)
    /**
     * Starts from the current stored state, so the sections show known values before the state
     * flow emits.
     */
    private val state = client.room.getState(roomId).state(client.room.currentState(roomId))
    /**
     * Looks up the entry stored under the type followed by a bar. It gives null when there is no
     * entry or the entry has another content class.
     */
    private inline fun <reified C> content(type: String) = state.map { it["$type|"]?.content as? C }
    /**
     * Says whether this account may send a state event of that type, and is false until that is
     * known.
     */
    private fun can(type: String) = client.user.canSendEvent(roomId, type, isState = true).state(false)
    /**
     * The field's current value is what the room holds, and it is empty until known. A failed save
     * writes its message to the shared error.
     */
    private fun approvable(current: Flow<String>, save: suspend (String) -> Result<*>) =
        ApprovableTextFieldViewModelImpl(scope, current.state(""), { error.value = it.errorMessage() }, save = save)

    private suspend fun sendState(content: StateEventContent) = client.room.sendState(roomId, content)
    /**
     * A room that is not yet loaded counts as unencrypted.
     */
    private val encrypted = room.map { it?.encrypted == true }.state(false)

    override val changeRoomAvatarViewModel = object : ChangeRoomAvatarViewModel {
        // mapLatest cancels loading an older avatar when the URL changes.
        override val avatar = room.map { it?.avatarUrl }.mapLatest { client.loadAvatar(it) }.state(null)
        // A room without a name takes its initials from the room id.
        override val initials = room.map { initials(it?.name ?: roomId.full) }.state("")
        override val canChangeAvatar = can("m.room.avatar")
        override val avatarCutter = MutableStateFlow<AvatarCutterViewModel?>(null)
        override fun changeAvatar(image: ByteArray) {
            // The cutter stays set while the user crops, and closing it clears avatarCutter. The
            // cropped image is uploaded as a PNG and its URL sent as the new avatar. A failed
            // upload stops before any state event is sent.
            avatarCutter.value = AvatarCutterViewModelImpl(i18n.avatarCutterHeading(), image, { avatarCutter.value = null }) { cut ->
                act { runCatching { sendState(AvatarEventContent(client.media.upload(cut(), ContentType.Image.PNG).getOrThrow())).getOrThrow() } }
            }
        }
    }

    override val roomSettingsNameViewModel = object : RoomSettingsNameViewModel {
        override val canChangeRoomName = can("m.room.name")
        // A room without a name event shows an empty field.
        override val roomName = approvable(content<NameEventContent>("m.room.name").map { it?.name.orEmpty() }) {
            sendState(NameEventContent(it))
        }
    }

    override val roomSettingsTopicViewModel = object : RoomSettingsTopicViewModel {
        override val canChangeRoomTopic = can("m.room.topic")
        override val roomTopic = approvable(content<TopicEventContent>("m.room.topic").map { it?.topic.orEmpty() }) {
            sendState(TopicEventContent(it))
        }
    }

    override val roomSettingsJoinRulesViewModel = object : RoomSettingsJoinRulesViewModel {
        override val canChangeJoinRule = can("m.room.join_rules")
        // A room without a join rules event is shown as invite only.
        override val joinRule = content<JoinRulesEventContent>("m.room.join_rules").map { it?.joinRule ?: JoinRule.Invite }
            .state(JoinRule.Invite)
        override val isJoinRuleChanging = MutableStateFlow(false)
        override val availableRoomJoinStates = MutableStateFlow(listOf(JoinRule.Public, JoinRule.Knock, JoinRule.Invite))
        override fun changeJoinRule(joinRule: JoinRule) = act(isJoinRuleChanging) { sendState(JoinRulesEventContent(joinRule)) }
    }

    /**
     * This section must be declared after the join rules section, because it reads that section's
     * joinRule. Declared earlier, it would find that property still null at creation.
     */
    override val roomSettingsAliasViewModel = object : RoomSettingsAliasViewModel {
        override val showRoomAliasSettings = roomSettingsJoinRulesViewModel.joinRule.map { it == JoinRule.Public }.state(false)
        override val canChangeRoomAlias = can("m.room.canonical_alias")
        override val roomAlias = approvable(content<CanonicalAliasEventContent>("m.room.canonical_alias").map { it?.alias?.full.orEmpty() }) {
            // The alias is registered on the server first and only then made canonical. If
            // registering fails, the canonical alias is left untouched.
            runCatching {
                val alias = RoomAliasId(it)
                client.api.rooms.setRoomAlias(roomId, alias).getOrThrow()
                sendState(CanonicalAliasEventContent(alias)).getOrThrow()
            }
        }
    }

    override val roomSettingsHistoryVisibilityViewModel = object : RoomSettingsHistoryVisibilityViewModel {
        override val canChangeHistoryVisibility = can("m.room.history_visibility")
        // A room without a history visibility event is shown as shared.
        override val historyVisibility = content<HistoryVisibilityEventContent>("m.room.history_visibility")
            .map { it?.historyVisibility ?: HistoryVisibility.SHARED }.state(HistoryVisibility.SHARED)
        override val isHistoryVisibilityChanging = MutableStateFlow(false)
        override val isEncrypted = encrypted
        override fun changeHistoryVisibility(historyVisibility: HistoryVisibility) =
            act(isHistoryVisibilityChanging) { sendState(HistoryVisibilityEventContent(historyVisibility)) }
    }

    override val roomSettingsSecurityViewModel = object : RoomSettingsSecurityViewModel {
        override val isChat = room.map { it?.isDirect == true }.state(false)
        override val isEncrypted = encrypted
        // The option is offered only while the room is unencrypted and this account may send the
        // encryption event.
        override val canEnableEncryption = combine(can("m.room.encryption"), encrypted) { can, on -> can && !on }.state(false)
        override val enableEncryptionWarningOpen = MutableStateFlow(false)
        override fun openEnableEncryptionWarning() {
            enableEncryptionWarningOpen.value = true
        }

        // Sends an encryption event that carries the content class's default settings.
        override fun enableEncryption() = act { sendState(EncryptionEventContent()) }
        override fun closeEnableEncryptionWarning() {
            enableEncryptionWarningOpen.value = false
        }
    }

    override val roomSettingsNotificationsViewModel = object : RoomSettingsNotificationsViewModel {
        // The room counts as muted when there is an enabled room rule whose id is the room id and
        // whose actions lack Notify. Missing push rules count as not muted.
        override val isMuted = client.room.globalAccountData.map { data ->
            (data["m.push_rules"] as? PushRulesEventContent)?.global?.room.orEmpty()
                .any { it.ruleId == roomId.full && it.enabled && PushAction.Notify !in it.actions }
        }.state(false)

        override fun setMuted(muted: Boolean) = act {
            // Muting stores a room rule with no actions, which the check above counts as muted.
            // Unmuting deletes that rule.
            if (muted) client.api.push.setPushRule(PushRuleKind.ROOM, roomId.full, SetPushRule.Request(listOf()))
            else client.api.push.deletePushRule(PushRuleKind.ROOM, roomId.full)
        }
    }

    override fun exportRoom() = onExportRoom()
    override fun leaveRoom() {
        // Closes the warning at once. onLeft runs only if leaving succeeded; otherwise the failure
        // shows in error.
        leaveRoomWarningOpen.value = false
        act { client.api.rooms.leaveRoom(roomId).onSuccess { onLeft() } }
    }

    override fun close() = onClose()
}

/** The role of a power [level]. */
internal fun roleOf(level: Long) = ChangePowerLevelViewModel.Role.entries.first { level >= it.level }
