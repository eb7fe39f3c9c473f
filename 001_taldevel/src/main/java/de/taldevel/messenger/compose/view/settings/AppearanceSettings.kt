/*
 * Shows the appearance settings screen by getting an AppearanceSettingsView through get and
 * passing it the view model.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

@Composable
fun AppearanceSettings(appearanceSettingsViewModel: AppearanceSettingsViewModel) {
    get<AppearanceSettingsView>().create(appearanceSettingsViewModel)
}
