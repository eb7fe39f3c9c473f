package de.taldevel.messenger.compose.view.roomlist.room

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.common.MessengerModal
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListElementViewModel

/**
 * Composable content for the forget-room warning modal; the same showWarning state goes to the
 * inner content, so either side can clear it.
 */
internal class ArchivedRoomListElementImplCreate4(
    private val i18n: I18nView,
    private val showWarning: MutableState<Boolean>,
    private val isDirect: Boolean?,
    private val roomName: String,
    private val roomListElementViewModel: RoomListElementViewModel,
) : (@Composable (() -> Unit)) {
    @Composable
    override fun invoke() {
        // remember keeps one lambda that sets showWarning to false across recompositions, instead
        // of creating a new one on each pass.
        MessengerModal(
            remember { { showWarning.value = false } },
            i18n.forgetRoomWarningHeader(),
            500.dp,
            ArchivedRoomListElementImplCreate42(
                isDirect = isDirect,
                i18n = i18n,
                roomName = roomName,
                roomListElementViewModel = roomListElementViewModel,
                showWarning = showWarning,
            ),
        )
    }
}
