/*
 * Renders join-rule settings by handing the view model to a RoomSettingsJoinRulesView.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsViewModel

@Composable
fun RoomSettingsJoinRules(roomSettingsViewModel: RoomSettingsViewModel) {
    // The implementation comes from get, not from the caller.
    val view = get<RoomSettingsJoinRulesView>()

    view.create(roomSettingsViewModel)
}
