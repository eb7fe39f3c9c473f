/*
 * Contract for composables that draw a room's security settings from its view model.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsSecurityViewModel

interface RoomSettingsSecurityView {
    @Composable
    fun create(
        roomSettingsSecurityViewModel: RoomSettingsSecurityViewModel
    )
}
