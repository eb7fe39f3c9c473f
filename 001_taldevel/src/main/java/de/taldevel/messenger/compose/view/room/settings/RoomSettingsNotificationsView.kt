/*
 * Contract for composables that draw a room's notification settings from its view model.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsNotificationsViewModel

interface RoomSettingsNotificationsView {
    @Composable
    fun create(
        roomSettingsNotificationsViewModel: RoomSettingsNotificationsViewModel,
    )
}
