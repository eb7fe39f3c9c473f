/*
 * Shows a modal warning dialog with a warning icon beside the title, message content supplied by
 * the caller, and two themed buttons. When the dialog first appears, keyboard focus moves to the
 * confirm button, so pressing Enter runs confirmAction without a click. The dismiss button, a tap
 * outside the dialog and the back gesture all run dismissAction. Neither action closes the dialog
 * itself: it stays on screen until the caller stops composing it.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton

@Composable
fun WarningDialog(
    title: String,
    message: @Composable () -> Unit,
    dismissButtonText: String,
    confirmButtonText: String,
    dismissAction: () -> Unit,
    confirmAction: () -> Unit = {},
    iconColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
) {
    // The I18nView is used only for the warning icon's content description.
    val i18n = get<I18nView>()

    // remember keeps one FocusRequester across recompositions, so the modifier chain and the
    // LaunchedEffect below share the same instance; a fresh one on each recomposition would be
    // attached to nothing when focus is requested.
    val confirmButtonFocusRequester = remember { FocusRequester() }
    // onDismissRequest is given the same dismissAction as the dismiss button, so leaving the
    // dialog through a tap outside it or the back gesture counts as a dismissal.
    AlertDialog(
        onDismissRequest = dismissAction,
        confirmButton = {
            ThemedButton(
                onClick = confirmAction,
                modifier = Modifier
                    .onKeyEvent { keyEvent ->
                        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Enter) {
                            // Enter's key-down runs the confirm action and returns true, so the event
                            // is consumed and goes no further. Other events return false and pass on.
                            confirmAction()
                            true
                        } else {
                            false
                        }
                    }
                    .focusable()
                    .focusRequester(confirmButtonFocusRequester),
                style = MaterialTheme.components.primaryButton,
            ) {
                Text(
                    text = confirmButtonText,
                    textAlign = TextAlign.Center,
                )
            }
            LaunchedEffect(Unit) {
                // Keyed on Unit, this runs once when the confirm slot enters composition, after
                // the focusRequester modifier is attached, and not on later recompositions. Focus
                // is therefore placed once and is not pulled back if the user moves it.
                confirmButtonFocusRequester.requestFocus()
            }
        },
        modifier = Modifier.defaultMinSize(minWidth = 400.dp),
        dismissButton = {
            ThemedButton(
                onClick = dismissAction,
                style = MaterialTheme.components.commonButton,
            ) {
                Text(
                    text = dismissButtonText,
                    textAlign = TextAlign.Center,
                )
            }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = i18n.commonWarning(),
                    tint = iconColor,
                )
                // The 20.dp spacer separates the icon from the title text in the vertically
                // centred row.
                Spacer(Modifier.size(20.dp))
                Text(text = title)
            }
        },
        text = message,
        shape = RoundedCornerShape(4.dp),
    )
}
