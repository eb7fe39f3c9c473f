/*
 * Draws one entry of the room list and the dialog for forgetting a room that was left.
 * RoomListElementViewImpl reads the element's state flows and picks one of four layouts: invite,
 * knock, archived, or a normal room row. Any error shows under whichever layout is chosen.
 * Invites, knocks and archived rooms all go through SpecialRoomComponent with a label and their
 * own buttons. The archived case also keeps a remembered flag that opens ForgetRoomWarning, which
 * clears the flag again on cancel, dismissal or forget.
 */
package de.taldevel.messenger.compose.view.roomlist.room

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.CloseModalButton
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.MessengerModal
import de.taldevel.messenger.compose.view.common.MessengerModalButtonRow
import de.taldevel.messenger.compose.view.common.MessengerModalContent
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

/**
 * Looks up the bound RoomListElementView through get and draws it.
 */
@Composable
fun RoomListElement(roomListViewModel: RoomListViewModel, roomListElementViewModel: RoomListElementViewModel) =
    get<RoomListElementView>().create(roomListViewModel, roomListElementViewModel)

@Composable
fun RoomName(roomName: String?) {
    // A null name shows as empty text, kept to one line with an ellipsis.
    Text(roomName.orEmpty(), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A room row: an invite or knock with its answers, a room left with its forget button, or a room. */
class RoomListElementViewImpl : RoomListElementView {
    @Composable
    override fun create(roomListViewModel: RoomListViewModel, roomListElementViewModel: RoomListElementViewModel) {
        val i18n = get<I18nView>()
        val vm = roomListElementViewModel
        val error = vm.error.collectAsState().value
        // Comparing with true maps a null flow value to false, so an unknown invite or knock state
        // draws the room as neither.
        val isInvite = vm.isInvite.collectAsState().value == true
        val isKnock = vm.isKnock.collectAsState().value == true
        val isArchived = vm.isArchived.collectAsState().value
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The first true branch wins, in this order. A room that is both an invite and
            // archived shows as an invite.
            when {
                isInvite -> SpecialRoomComponent(vm, { Text(i18n.roomListInvitation()) }) {
                    // Rejecting an invite calls leave, the same call that withdraws a knock below.
                    ThemedButton(vm::leave, style = MaterialTheme.components.commonButton) { Text(i18n.roomListInviteReject()) }
                    Spacer(Modifier.size(8.dp))
                    ThemedButton(vm::acceptInvite) { Text(i18n.roomListInviteAccept()) }
                }

                isKnock -> SpecialRoomComponent(vm, { Text(i18n.roomListKnockPending()) }) {
                    ThemedButton(vm::leave, style = MaterialTheme.components.commonButton) { Text(i18n.roomListKnockWithdraw()) }
                }

                // The archived layout has its own composable because it keeps state for the
                // warning.
                isArchived -> ArchivedRoomListElement(i18n, vm)
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The avatar gets both the image and the initials flow values.
                    Avatar(vm.avatar.collectAsState().value, vm.initials.collectAsState().value)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        RoomName(vm.roomName.collectAsState().value)
                        vm.lastMessage.collectAsState().value?.let {
                            Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // The badge appears only for a count above zero. A count of 0 shows nothing,
                    // and a count of 3 shows "3".
                    val unread = vm.unreadMessages.collectAsState().value
                    if (unread > 0) Badge { Text("$unread") }
                }
            }
            // The error comes after the when, so it appears under every layout.
            error?.let { ErrorView(it) }
        }
    }
}

/** A room the account left or was banned from; it can be forgotten after a warning. */
@Composable
private fun ArchivedRoomListElement(i18n: I18nView, roomListElementViewModel: RoomListElementViewModel) {
    // The flag is remembered in this row's composition and starts false each time the row is
    // composed anew.
    val showWarning = remember { mutableStateOf(false) }
    SpecialRoomComponent(roomListElementViewModel, { Text(i18n.roomListArchived()) }) {
        ThemedButton({ showWarning.value = true }, style = MaterialTheme.components.commonButton) { Text(i18n.forgetRoom()) }
    }
    // The modal is composed only while the flag is true. isDirect and the name are read from their
    // flows here, with a null name shown as empty.
    if (showWarning.value) ForgetRoomWarning(
        i18n,
        showWarning,
        roomListElementViewModel.isDirect.collectAsState().value,
        roomListElementViewModel.roomName.collectAsState().value.orEmpty(),
        roomListElementViewModel,
    )
}

/**
 * The forget-room warning modal; the same showWarning state goes to the inner content, so either
 * side can clear it.
 */
@Composable
private fun ForgetRoomWarning(
    i18n: I18nView,
    showWarning: MutableState<Boolean>,
    isDirect: Boolean?,
    roomName: String,
    roomListElementViewModel: RoomListElementViewModel,
) {
    // remember keeps one lambda that sets showWarning to false across recompositions, instead
    // of creating a new one on each pass.
    MessengerModal(remember { { showWarning.value = false } }, i18n.forgetRoomWarningHeader(), 500.dp) {
        // A null isDirect is passed as false.
        MessengerModalContent { Text(i18n.forgetRoomWarningMessage(roomName, isDirect == true)) }
        // Confirming calls forget and then clears the flag so the modal closes. Cancelling only
        // clears the flag.
        MessengerModalButtonRow(
            primaryAction = {
                ThemedButton(
                    onClick = {
                        roomListElementViewModel.forget()
                        showWarning.value = false
                    },
                    style = MaterialTheme.components.destructiveButton,
                ) { Text(i18n.forgetRoom()) }
            },
            secondaryAction = { CloseModalButton({ showWarning.value = false }, i18n.commonCancel()) },
        )
    }
}
