/*
 * Draws the theme part of appearance settings through an AppearanceSettingsThemeView taken from
 * get. ThemeSetting draws one selectable row for a single ThemeMode. Each row reads the view
 * model's themeMode state flow and writes to it through setThemeMode, so all rows share that one
 * selection.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.icons.HelpIcon
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.ThemeMode
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

@Composable
fun ColumnScope.AppearanceSettingsTheme(appearanceSettingsViewModel: AppearanceSettingsViewModel) {
    with(get<AppearanceSettingsThemeView>()) {
        create(appearanceSettingsViewModel)
    }
}

@Composable
fun ThemeSetting(
    appearanceSettingsViewModel: AppearanceSettingsViewModel,
    title: String,
    explanation: String,
    value: ThemeMode
) {
    // Collecting as state makes the row recompose when themeMode changes, so the radio shows
    // selected only while it equals this row's value.
    val themeMode by appearanceSettingsViewModel.themeMode.collectAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // A tap anywhere on the row picks this theme, the same as tapping the radio
                // button.
                appearanceSettingsViewModel.setThemeMode(value)
            }
            .buttonPointerModifier(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HelpIcon(explanation)
        // weight(1f) gives the title the leftover width, which pushes the radio button to the end
        // of the row.
        Text(
            title,
            Modifier.weight(1f),
        )
        RadioButton(themeMode == value, onClick = {
            appearanceSettingsViewModel.setThemeMode(value)
        })
    }
}
