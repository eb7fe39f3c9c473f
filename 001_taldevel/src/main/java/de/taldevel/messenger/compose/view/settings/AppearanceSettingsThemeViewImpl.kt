/*
 * Shows the theme choice in the appearance settings. The current theme mode from the view model
 * picks the label shown in the MoreOptions header. The content block offers one ThemeSetting entry
 * for each mode, with its localized heading and explanation.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.taldevel.messenger.compose.view.common.MoreOptions
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.ThemeMode
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

class AppearanceSettingsThemeViewImpl : AppearanceSettingsThemeView {

    @Composable
    override fun ColumnScope.create(appearanceSettingsViewModel: AppearanceSettingsViewModel) {
        val view: I18nView = get()
        // collectAsState makes this composable recompose whenever the view model's themeMode
        // changes, so the header label follows the current selection.
        val themeMode by appearanceSettingsViewModel.themeMode.collectAsState()
        MoreOptions(
            { Text(view.appearanceThemeHeading(
                when (themeMode) {
                    // Any mode other than LIGHT or DARK, DEFAULT included, falls to the else
                    // branch and shows the default heading.
                    ThemeMode.LIGHT -> view.appearanceThemeLightHeading()
                    ThemeMode.DARK -> view.appearanceThemeDarkHeading()
                    else -> view.appearanceThemeDefaultHeading()
                }
            )) },
        ) {
            // Entries are emitted in this order: default, light, dark.
            ThemeSetting(appearanceSettingsViewModel, view.appearanceThemeDefaultHeading(), view.appearanceThemeDefaultExplanation(), ThemeMode.DEFAULT)
            ThemeSetting(appearanceSettingsViewModel, view.appearanceThemeLightHeading(), view.appearanceThemeLightExplanation(), ThemeMode.LIGHT)
            ThemeSetting(appearanceSettingsViewModel, view.appearanceThemeDarkHeading(), view.appearanceThemeDarkExplanation(), ThemeMode.DARK)
        }
    }
}
