/*
 * Contract for the theme section: create extends ColumnScope, so an implementation adds its rows
 * to the caller's Column.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

interface AppearanceSettingsThemeView {
    @Composable
    fun ColumnScope.create(appearanceSettingsViewModel: AppearanceSettingsViewModel)
}
