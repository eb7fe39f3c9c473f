/*
 * Renders a vertical list of labelled radio buttons inside the caller's Column, one Row per option
 * in the order given. No selection state is kept here: each option's isSelected lambda decides the
 * shown mark, and its onSelect lambda must change whatever state isSelected reads.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

@Composable
fun ColumnScope.RadioButtonSelection(vararg radioButtonOptions: RadioButtonOption) {
    // An empty argument list renders nothing.
    radioButtonOptions.forEach { radioOption ->
        Row(
            modifier = Modifier
                .clickable {
                    // Clicking anywhere on the row, label included, selects the option, not just
                    // the button.
                    radioOption.onSelect()
                }
                .buttonPointerModifier(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // isSelected is called on each recomposition.
            RadioButton(
                selected = radioOption.isSelected(),
                onClick = { radioOption.onSelect() },
            )
            Text(
                text = radioOption.text,
                modifier = Modifier.padding(vertical = MaterialTheme.messengerDpConstants.small),
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}
