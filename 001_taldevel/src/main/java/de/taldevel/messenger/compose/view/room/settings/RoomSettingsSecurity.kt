/*
 * Provides two composables for room security. The first passes the security view model to the
 * RoomSettingsSecurityView that DI supplies. The second shows the dialog that warns before
 * encryption is switched on. That dialog picks chat or group wording from the view model's isChat
 * state and sends both button actions back to the view model.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.capitalize
import androidx.compose.ui.text.intl.Locale

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.WarningDialog
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsSecurityViewModel

@Composable
fun RoomSettingsSecurity(
    roomSettingsSecurityViewModel: RoomSettingsSecurityViewModel
) {
    val view: RoomSettingsSecurityView = DI.get()
    view.create(
        roomSettingsSecurityViewModel = roomSettingsSecurityViewModel
    )
}

@Composable
fun RoomSettingsEnableEncryptionWarning(
    roomSettingsSecurityViewModel: RoomSettingsSecurityViewModel,
) {
    val i18n = DI.get<I18nView>()
    // When isChat changes, the dialog recomposes and its title and message switch between the chat
    // and group texts.
    val isChat by roomSettingsSecurityViewModel.isChat.collectAsState()

    val title = if (isChat) i18n.roomSettingsEnableEncryptionWarningTitleChat()
    else i18n.roomSettingsEnableEncryptionWarningTitleGroup()
    val encryptionWarningMessage = if (isChat) i18n.roomSettingsEnableEncryptionWarningMessageChat()
    else i18n.roomSettingsEnableEncryptionWarningMessageGroup()

    WarningDialog(
        title = title,
        message = { Text(encryptionWarningMessage) },
        dismissButtonText = i18n.commonCancel().capitalize(Locale.current),
        confirmButtonText = i18n.roomEnableEncryptionWarningConfirmation(),
        dismissAction = { roomSettingsSecurityViewModel.closeEnableEncryptionWarning() },
        confirmAction = {
            roomSettingsSecurityViewModel.enableEncryption()
            roomSettingsSecurityViewModel.closeEnableEncryptionWarning()
        }
    )
}
