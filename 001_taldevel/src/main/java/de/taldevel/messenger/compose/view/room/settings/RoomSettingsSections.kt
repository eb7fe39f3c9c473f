/*
 * Builds the room settings sections from view models: each section reads the model's state flows
 * with collectAsState and sends taps and edits back as model calls, so the view itself holds no
 * state. Some sections are plain functions; others are interface implementations, or wrappers that
 * look up an implementation with get and call its create. Dialogs are driven by flags in the view
 * model. The leave button and the encryption switch only raise such a flag, and the real action
 * runs from the warning that the flag brings up.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.common.ApprovableTextField
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.RadioSetting
import de.taldevel.messenger.compose.view.common.RadioSettingOption
import de.taldevel.messenger.compose.view.common.WarningDialog
import de.taldevel.messenger.compose.view.common.icons.BanIcon
import de.taldevel.messenger.compose.view.common.icons.HelpIcon
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.i18n.getExplanation
import de.taldevel.messenger.compose.view.i18n.getExplanationWhenEncrypted
import de.taldevel.messenger.compose.view.i18n.getStateName
import de.taldevel.messenger.compose.view.settings.AvatarCutter
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.viewmodel.room.settings.ChangeRoomAvatarViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.MemberListElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.MemberListViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsAliasViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsNameViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsNotificationsViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsSecurityViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsViewModel
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent.HistoryVisibility
import net.alvetra.trixnity.core.model.events.m.room.Membership

/** The room settings in the extras pane; a back button in a single pane, else a close button. */
@Composable
fun RoomSettingsContainer(viewModel: RoomSettingsViewModel, isSinglePane: Boolean) =
    get<RoomSettingsView>().create(viewModel, showBackButton = isSinglePane)

/**
 * A seam for the name section: RoomSettingsName resolves whichever implementation is registered
 * and calls create, so the name UI can be replaced without touching callers.
 */
interface RoomSettingsNameView {
    @Composable
    fun create(roomSettingsNameViewModel: RoomSettingsNameViewModel)
}

/**
 * Delegates entirely to the registered RoomSettingsNameView; nothing is drawn here beyond what
 * that implementation draws.
 */
@Composable
fun RoomSettingsName(roomSettingsNameViewModel: RoomSettingsNameViewModel) =
    get<RoomSettingsNameView>().create(roomSettingsNameViewModel)

/** The room's avatar; who may change it picks a picture from the device and cuts it. */
@Composable
fun ChangeRoomAvatar(changeRoomAvatarViewModel: ChangeRoomAvatarViewModel) {
    val viewModel = changeRoomAvatarViewModel
    val i18n = get<I18nView>()
    val context = LocalContext.current
    // GetContent hands back null when the user cancels, and openInputStream can also yield null;
    // either null stops the chain, so changeAvatar is called only with bytes actually read. The
    // whole file is read into memory, and use closes the stream even if reading throws.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }?.let(viewModel::changeAvatar)
    }
    // The avatar and, beside it, either the change button or a hint on why it can't be changed,
    // spaced 10dp apart.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Avatar(viewModel.avatar.collectAsState().value, viewModel.initials.collectAsState().value, size = 64.dp)
        // canChangeAvatar decides between the picker button and the help icon, so users without
        // the right never reach the picker.
        if (viewModel.canChangeAvatar.collectAsState().value) {
            ThemedButton({ picker.launch("image/*") }, style = MaterialTheme.components.commonButton) {
                Text(i18n.profileSettingsChangeAvatar())
            }
        } else HelpIcon(i18n.roomSettingsCannotChange())
    }
    // The cutter is drawn only while the view model exposes one; once it goes back to null the
    // cutter disappears on the next recomposition.
    viewModel.avatarCutter.collectAsState().value?.let { AvatarCutter(it) }
}

@Composable
fun RoomSettingsAlias(roomSettingsAliasViewModel: RoomSettingsAliasViewModel) {
    val i18n = get<I18nView>()
    // The field gets the alias state, whether it may be edited, its label and placeholder, and the
    // text shown when editing isn't allowed.
    ApprovableTextField(
        roomSettingsAliasViewModel.roomAlias,
        roomSettingsAliasViewModel.canChangeRoomAlias.collectAsState().value,
        i18n.roomSettingsAlias(),
        i18n.roomSettingsAliasPlaceholder(),
        i18n.roomSettingsCannotChange(),
    )
}

/** The members with their roles; tapping one opens their profile. */
@Composable
fun RoomSettingsMemberList(viewModel: RoomSettingsViewModel) {
    val members = viewModel.memberListViewModel
    val i18n = get<I18nView>()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(i18n.createGroupMembers(), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // The add-members button exists only while canInvite is true; addMembers takes no argument
        // and leaves the flow to the view model.
        if (members.canInvite.collectAsState().value) {
            ThemedButton(members::addMembers, style = MaterialTheme.components.commonButton) { Text(i18n.addMembers()) }
        }
    }
    // One row per member in list order; each click lambda captures that row's own userId, so a tap
    // opens that member's profile.
    members.members.collectAsState().value.forEach { member ->
        RoomSettingsMemberListElement(members, member.userId, member) { members.openUserProfile(member.userId) }
    }
}

/**
 * Draws one member row: avatar, single-line name, role line, and a ban marker for banned members.
 */
class RoomSettingsMemberListElementViewImpl : RoomSettingsMemberListElementView {
    @Composable
    override fun create(
        memberListViewModel: MemberListViewModel,
        memberUserId: UserId,
        memberListElementViewModel: MemberListElementViewModel,
        onClick: () -> Unit,
    ) {
        val member = memberListElementViewModel
        val i18n = get<I18nView>()
        // clickable is applied before padding, so the 6dp vertical padding is inside the tap area.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(member.image, member.initials)
            Column(Modifier.weight(1f)) {
                // Long names are cut to one line with an ellipsis so rows keep a fixed height.
                Text(member.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The role name, with ", " and the invited text appended only for INVITE
                // membership; any other membership shows the role alone.
                Text(
                    getRoomSettingsMemberRoleName(member.role, i18n) +
                        if (member.membership == Membership.INVITE) ", " + i18n.roomSettingsMemberInvited() else "",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Only BAN memberships get the 16dp ban icon.
            if (member.membership == Membership.BAN) BanIcon(size = 16.dp)
        }
    }
}

/**
 * Only raises leaveRoomWarningOpen; nothing is left until the warning dialog's confirm runs
 * leaveRoom.
 */
@Composable
fun RoomSettingsLeaveRoom(viewModel: RoomSettingsViewModel) =
    ThemedButton({ viewModel.leaveRoomWarningOpen.value = true }, style = MaterialTheme.components.destructiveButton) {
        Text(get<I18nView>().roomSettingsLeave())
    }

/**
 * Cancel clears leaveRoomWarningOpen; confirm calls leaveRoom on the view model.
 */
@Composable
fun RoomSettingsLeaveRoomWarning(viewModel: RoomSettingsViewModel) {
    val i18n = get<I18nView>()
    WarningDialog(
        title = i18n.roomSettingsLeaveWarningTitle(),
        message = { Text(i18n.roomSettingsLeaveWarningMessage()) },
        dismissButtonText = i18n.commonCancel(),
        confirmButtonText = i18n.roomSettingsLeave(),
        dismissAction = { viewModel.leaveRoomWarningOpen.value = false },
        confirmAction = viewModel::leaveRoom,
    )
}

/** A labelled switch; without [enabled] it is locked and says why. */
@Composable
private fun SwitchSetting(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(checked, enabled, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // The help icon appears only on a locked switch, to explain why it can't be changed.
        if (!enabled) HelpIcon(get<I18nView>().roomSettingsCannotChange())
        // onCheckedChange is null, so the Switch only displays the state; input comes solely from
        // the row's toggleable.
        Switch(checked, null, enabled = enabled)
    }

/** Encryption: once on, it stays on; turning it on asks first. */
class RoomSettingsSecurityViewImpl : RoomSettingsSecurityView {
    /**
     * Any toggle opens the enable-encryption warning instead of changing the state, and
     * canEnableEncryption decides whether the switch can be touched at all.
     */
    @Composable
    override fun create(roomSettingsSecurityViewModel: RoomSettingsSecurityViewModel) {
        val viewModel = roomSettingsSecurityViewModel
        val encrypted by viewModel.isEncrypted.collectAsState()
        SwitchSetting(get<I18nView>().createGroupEncrypted(), encrypted, viewModel.canEnableEncryption.collectAsState().value) {
            viewModel.openEnableEncryptionWarning()
        }
        // The warning is composed only while its flag in the view model is true.
        if (viewModel.enableEncryptionWarningOpen.collectAsState().value) RoomSettingsEnableEncryptionWarning(viewModel)
    }
}

/**
 * Muting is never locked: enabled is passed as true, and setMuted receives the new switch value
 * directly.
 */
class RoomSettingsNotificationsViewImpl : RoomSettingsNotificationsView {
    @Composable
    override fun create(roomSettingsNotificationsViewModel: RoomSettingsNotificationsViewModel) =
        SwitchSetting(
            get<I18nView>().roomSettingsMute(), roomSettingsNotificationsViewModel.isMuted.collectAsState().value, true,
            roomSettingsNotificationsViewModel::setMuted,
        )
}

/**
 * One radio option per HistoryVisibility entry, keyed by that entry, with the current value
 * selected.
 */
class RoomSettingsHistoryVisibilityViewImpl : RoomSettingsHistoryVisibilityView {
    @Composable
    override fun create(roomSettingsViewModel: RoomSettingsViewModel) {
        val viewModel = roomSettingsViewModel.roomSettingsHistoryVisibilityViewModel
        val i18n = get<I18nView>()
        val current by viewModel.historyVisibility.collectAsState()
        val canChange by viewModel.canChangeHistoryVisibility.collectAsState()
        val isChanging by viewModel.isHistoryVisibilityChanging.collectAsState()
        val encrypted by viewModel.isEncrypted.collectAsState()
        Text(i18n.createGroupHistoryVisibility(), style = MaterialTheme.typography.titleMedium)
        RadioSetting(
            tooltipText = { if (!canChange) HelpIcon(i18n.roomSettingsCannotChange()) },
            options = HistoryVisibility.entries.associateWith {
                // Explanations switch to the encrypted wording while the room is encrypted.
                // Options are enabled only when changing is allowed and no change is in flight,
                // which blocks a second pick until the first finishes.
                RadioSettingOption(
                    getStateName(it, i18n),
                    if (encrypted) getExplanationWhenEncrypted(it, i18n) else getExplanation(it, i18n),
                    canChange && !isChanging,
                )
            },
            selected = current,
            onSelect = viewModel::changeHistoryVisibility,
        )
    }
}

/**
 * A single button that hands the export to exportRoom on the room settings view model.
 */
class RoomSettingsExportRoomViewImpl : RoomSettingsExportRoomView {
    @Composable
    override fun create(roomSettingsViewModel: RoomSettingsViewModel) =
        ThemedButton(roomSettingsViewModel::exportRoom, style = MaterialTheme.components.commonButton) {
            Text(get<I18nView>().exportRoom())
        }
}
