/*
 * Declares the composable entry point that builds the appearance settings UI from an
 * AppearanceSettingsViewModel.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

interface AppearanceSettingsView {

    @Composable
    fun create(appearanceSettingsViewModel: AppearanceSettingsViewModel)
}
