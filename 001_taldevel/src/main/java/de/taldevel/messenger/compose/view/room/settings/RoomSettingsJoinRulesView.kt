/*
 * Composable contract that RoomSettingsJoinRules obtains through get and calls with the settings
 * view model.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsViewModel

interface RoomSettingsJoinRulesView {
    @Composable
    fun create(roomSettingsViewModel: RoomSettingsViewModel)
}
