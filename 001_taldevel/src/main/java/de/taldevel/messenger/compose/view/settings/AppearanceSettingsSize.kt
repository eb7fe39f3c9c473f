/*
 * Draws the size part of appearance settings inside the caller's Column, using an
 * AppearanceSettingsSizeView taken from get.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

@Composable
fun ColumnScope.AppearanceSettingsSize(appearanceSettingsViewModel: AppearanceSettingsViewModel) {
    // with puts the view in scope so its ColumnScope extension create can be called.
    with(get<AppearanceSettingsSizeView>()) {
        create(appearanceSettingsViewModel)
    }
}
