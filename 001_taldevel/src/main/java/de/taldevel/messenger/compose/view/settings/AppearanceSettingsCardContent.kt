/*
 * Fills a settings card's column with appearance controls in a fixed order: theme, accent color,
 * then high-contrast toggle, each separated by 15dp. Colors and the high-contrast state come in
 * from outside, and user actions go to the view model.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

class AppearanceSettingsCardContent(
    private val appearanceSettingsViewModel: AppearanceSettingsViewModel,
    private val i18n: I18nView,
    private val defaultAccentColor: Color,
    private val accentColor: Color,
    private val isHighContrast: State<Boolean>,
) {
    /**
     * Call from composition, passing the card's ColumnScope so the three sections stack
     * vertically.
     */
    @Composable
    operator fun invoke(settingsCard: ColumnScope) {
        settingsCard.AppearanceSettingsTheme(appearanceSettingsViewModel)

        Spacer(Modifier.height(15f.dp))
        settingsCard.AppearanceSettingsColor(
            text = i18n.appearanceAccentColorHeading(),
            background = defaultAccentColor,
            color = accentColor,
            // kept across recompositions as long as the view model stays the same
            set = remember(appearanceSettingsViewModel) {
                AppearanceSettingsAccentColorAction(appearanceSettingsViewModel)
            },
        )

        Spacer(Modifier.height(15f.dp))
        // Reading isHighContrast.value here recomposes the toggle when that State changes. A click
        // only asks the view model to flip it.
        Setting(
            headline = i18n.appearanceHighContrastHeading(),
            explanation = i18n.appearanceHighContrastExplanation(),
            toggleState = isHighContrast.value,
        ) {
            appearanceSettingsViewModel.toggleHighContrast()
        }
    }
}
