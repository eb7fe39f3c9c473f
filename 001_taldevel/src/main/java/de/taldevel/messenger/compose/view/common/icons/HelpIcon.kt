/*
 * Shows a help icon button that opens a persistent tooltip containing the help text. A remembered
 * tooltip state and a coroutine scope connect the button's tap to the suspending show call.
 */
package de.taldevel.messenger.compose.view.common.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.components.ThemedPlainTooltip
import kotlinx.coroutines.launch

/**
 * A help button: tapping it (or a long press) shows [help] in a tooltip until the user taps
 * elsewhere. Screen readers read [help] directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpIcon(
    help: String,
    modifier: Modifier = Modifier,
) {
    // isPersistent true keeps the tooltip open until it is dismissed, instead of hiding it after a
    // timeout.
    val tooltipState = rememberTooltipState(isPersistent = true)
    val coroutineScope = rememberCoroutineScope()
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { ThemedPlainTooltip { Text(help) } },
        state = tooltipState,
        modifier = modifier,
    ) {
        // show is a suspending call, so it is launched in the composable's scope. That scope is
        // cancelled when HelpIcon leaves composition.
        ThemedIconButton(onClick = { coroutineScope.launch { tooltipState.show() } }) {
            Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = help)
        }
    }
}
