/*
 * Shows tooltip text either directly or from a suspend loader, with a small spinner until the
 * loaded text is non-blank.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier

import de.taldevel.messenger.compose.view.theme.getDp

@Composable
fun TooltipText(text: String) {
    Text(text)
}

@Composable
fun TooltipText(text: suspend () -> String) {
    // Keyed on Unit, the loader runs once while this call stays in composition, so a later,
    // different lambda is not reloaded.
    val state = produceState("", Unit) {
        value = text()
    }
    // Show a spinner while the text is still being loaded
    if (state.value.isBlank()) {
        CircularProgressIndicator(
            Modifier
                .size(MaterialTheme.typography.bodySmall.getDp())
                .padding(MaterialTheme.typography.bodySmall.getDp() / 2)
        )
    } else {
        Text(state.value)
    }
}
