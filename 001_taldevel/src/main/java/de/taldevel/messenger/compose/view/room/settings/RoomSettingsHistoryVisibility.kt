/*
 * Renders history-visibility settings by handing the view model to a
 * RoomSettingsHistoryVisibilityView.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsViewModel

@Composable
fun RoomSettingsHistoryVisibility(roomSettingsViewModel: RoomSettingsViewModel) {
    // The implementation is supplied by get rather than passed in by the caller.
    val view = get<RoomSettingsHistoryVisibilityView>()

    view.create(roomSettingsViewModel)
}
