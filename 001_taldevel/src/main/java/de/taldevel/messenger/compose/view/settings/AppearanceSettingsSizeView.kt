/*
 * Contract for the size section: create extends ColumnScope, so an implementation draws straight
 * into the caller's Column.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

interface AppearanceSettingsSizeView {
    @Composable
    fun ColumnScope.create(appearanceSettingsViewModel: AppearanceSettingsViewModel)
}
