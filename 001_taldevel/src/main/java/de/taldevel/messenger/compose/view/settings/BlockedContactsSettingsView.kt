/*
 * Contract for a composable that renders the blocked-contacts settings screen; callers pass a
 * BlockedContactsSettingsViewModel to create during composition.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.BlockedContactsSettingsViewModel

interface BlockedContactsSettingsView {
    @Composable
    fun create(viewModel: BlockedContactsSettingsViewModel)
}
