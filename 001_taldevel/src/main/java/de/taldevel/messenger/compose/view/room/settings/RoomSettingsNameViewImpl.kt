/*
 * Shows the room name setting as an ApprovableTextField bound to the view model's roomName, with
 * texts taken from the I18nView that DI supplies. Whether the field can be approved follows the
 * view model's permission flag.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.ApprovableTextField
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsNameViewModel

class RoomSettingsNameViewImpl : RoomSettingsNameView {
    @Composable
    override fun create(roomSettingsNameViewModel: RoomSettingsNameViewModel) {
        val i18n: I18nView = DI.get()
        // collectAsState recomposes the field whenever this permission changes; the cannot-change
        // text is always passed as help.
        val canChangeRoomName by roomSettingsNameViewModel.canChangeRoomName.collectAsState()
        ApprovableTextField(
            viewModel = roomSettingsNameViewModel.roomName,
            approvable = canChangeRoomName,
            title = i18n.roomSettingsRoomName(),
            placeholder = i18n.roomSettingsRoomNamePlaceholder(),
            help = i18n.roomSettingsRoomNameCannotChange()
        )
    }
}
