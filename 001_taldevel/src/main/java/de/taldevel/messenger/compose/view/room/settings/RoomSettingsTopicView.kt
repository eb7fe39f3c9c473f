/*
 * Contract for composables that draw a room's topic setting from its view model.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsTopicViewModel

interface RoomSettingsTopicView {
    @Composable
    fun create(
        roomSettingsTopicViewModel: RoomSettingsTopicViewModel,
    )
}
