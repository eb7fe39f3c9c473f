/*
 * Renders the room-topic setting as an ApprovableTextField bound to the view model's roomTopic,
 * with localized title, placeholder and help text and sentence capitalization on the keyboard. Its
 * approvable flag follows canChangeRoomTopic, so whether the user may approve an edit tracks the
 * current room permission.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardCapitalization
import de.taldevel.messenger.compose.view.common.ApprovableTextField
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsTopicViewModel

class RoomSettingsTopicViewImpl : RoomSettingsTopicView {
    @Composable
    override fun create(roomSettingsTopicViewModel: RoomSettingsTopicViewModel) {
        val topicViewModel = roomSettingsTopicViewModel
        val i18n = get<I18nView>()
        // collectAsState subscribes to the permission flow, so any new value recomposes this view
        // and updates the field's approvable flag.
        val canChangeRoomTopic by topicViewModel.canChangeRoomTopic.collectAsState()

        ApprovableTextField(
            viewModel = topicViewModel.roomTopic,
            approvable = canChangeRoomTopic,
            title = i18n.roomSettingsRoomTopic(),
            placeholder = i18n.roomSettingsRoomTopicPlaceholder(),
            help = i18n.roomSettingsRoomTopicCannotChange(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )
    }
}
