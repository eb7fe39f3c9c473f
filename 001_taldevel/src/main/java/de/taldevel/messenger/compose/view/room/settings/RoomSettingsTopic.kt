/*
 * Entry point for a room's topic setting: it takes the RoomSettingsTopicView from DI and passes it
 * the view model, which leaves all drawing to that view.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsTopicViewModel

@Composable
fun RoomSettingsTopic(roomSettingsTopicViewModel: RoomSettingsTopicViewModel) {
    val view: RoomSettingsTopicView = DI.get()
    view.create(
        roomSettingsTopicViewModel = roomSettingsTopicViewModel,
    )
}
