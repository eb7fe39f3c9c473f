/*
 * Lets the user pick one value from a map of options. Each row acts as a radio button, is marked
 * when its key equals selected, and reports its key through onSelect. The component holds no
 * state, so the caller must update selected after onSelect for the new choice to show.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

/**
 * [tooltipText] (the current value, usually with a tooltip), then one radio row per entry of
 * [options] in map order. Selecting a row calls [onSelect] with its key; disabled options cannot
 * be selected.
 */
@Composable
fun <T> RadioSetting(
    tooltipText: @Composable () -> Unit,
    options: Map<T, RadioSettingOption>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    // The small distance sets the gap between button and text, and half of it pads each row
    // vertically.
    val small = MaterialTheme.messengerDpConstants.small
    Column(modifier = Modifier.fillMaxWidth()) {
        tooltipText()
        // selectableGroup marks the rows as a single radio group for accessibility services.
        Column(modifier = Modifier.selectableGroup()) {
            // Keys are compared with ==. Map keys are unique, so at most one row is marked, and
            // none is if no key equals selected. For example, with keys A and B and selected C,
            // both rows appear unmarked.
            options.forEach { (value, option) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = value == selected,
                            enabled = option.enabled,
                            role = Role.RadioButton,
                            onClick = { onSelect(value) },
                        )
                        .padding(vertical = small / 2),
                    horizontalArrangement = Arrangement.spacedBy(small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the row's selectable handles taps; button and text form
                    // one target instead of two.
                    RadioButton(selected = value == selected, onClick = null, enabled = option.enabled)
                    Column {
                        // An option's own style overrides the bodyLarge default. The explanation
                        // appears underneath in small text only when it is not null.
                        Text(option.text, style = option.style ?: MaterialTheme.typography.bodyLarge)
                        option.explanation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}
