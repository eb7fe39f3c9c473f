/*
 * Renders a titled group of boolean settings, either always expanded or inside a MoreOptions
 * section. Both functions draw a title and an optional explanation, then one Setting row per
 * OptionSettingOption in list order; an empty list gives only the header.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import de.taldevel.messenger.compose.view.common.MoreOptions

@Composable
fun OptionSetting(
    text: String,
    explanation: String? = null,
    enabled: Boolean = true,
    options: List<OptionSettingOption>
) {
    Text(text, style = MaterialTheme.typography.headlineSmall)
    if (explanation != null) {
        Text(explanation, style = MaterialTheme.typography.labelSmall)
    }
    for (option in options) {
        // A row is enabled only if the group and the option are both enabled, so enabled = false
        // disables every row whatever each option's flag says.
        Setting(option.text, option.explanation, option.value, enabled && option.enabled, option.toggle)
    }
}

/**
 * The ColumnScope receiver means this can only be called from inside a column layout.
 */
@Composable
fun ColumnScope.CollapsableOptionSetting(
    text: String,
    explanation: String? = null,
    enabled: Boolean = true,
    icon: ImageVector = Icons.Default.Settings,
    options: List<OptionSettingOption>
) {
    // The first lambda is the header content and the trailing lambda holds the option rows.
    MoreOptions({
        Text(text, style = MaterialTheme.typography.titleSmall)
        if (explanation != null) {
            Text(explanation, style = MaterialTheme.typography.labelSmall)
        }
    }, enabled, icon) {
        for (option in options) {
            Setting(option.text, option.explanation, option.value, enabled && option.enabled, option.toggle)
        }
    }
}
