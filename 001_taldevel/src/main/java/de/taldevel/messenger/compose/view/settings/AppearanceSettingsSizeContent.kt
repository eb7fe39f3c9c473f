/*
 * Fills a settings card's column with the appearance size section, passing the view model through
 * unchanged. Call invoke from composition with the card's ColumnScope.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

class AppearanceSettingsSizeContent(
    private val appearanceSettingsViewModel: AppearanceSettingsViewModel,
) {
    @Composable
    operator fun invoke(
        settingsCard: ColumnScope,
    ) {
        settingsCard.AppearanceSettingsSize(appearanceSettingsViewModel)
    }
}
