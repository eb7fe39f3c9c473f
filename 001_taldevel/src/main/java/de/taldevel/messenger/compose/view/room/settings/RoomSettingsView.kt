/*
 * Declares the composable entry point that draws room settings for a view model, with a flag
 * choosing the header's back or close button.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsViewModel

interface RoomSettingsView {
    @Composable
    fun create(roomSettingsViewModel: RoomSettingsViewModel, showBackButton: Boolean)
}
