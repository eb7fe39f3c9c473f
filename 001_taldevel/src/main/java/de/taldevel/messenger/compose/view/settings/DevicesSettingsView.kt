/*
 * Contract for a composable that renders the devices settings screen; callers pass a
 * DevicesSettingsViewModel to create during composition.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.DevicesSettingsViewModel

interface DevicesSettingsView {
    @Composable
    fun create(viewModel: DevicesSettingsViewModel)
}
