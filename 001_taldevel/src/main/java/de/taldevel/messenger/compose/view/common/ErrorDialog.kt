/*
 * Shows an error as a Material 3 alert dialog: ErrorDialog builds the frame, title and buttons,
 * then hands the message and optional cause to ErrorText for the body. The dismiss action is tied
 * both to the OK button and to the dialog's own dismiss request, while a confirm button appears
 * only when confirmText is given.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton

@Composable
fun ErrorDialog(
    errorMessage: String,
    dismissAction: () -> Unit,
    confirmAction: (() -> Unit) = {},
    confirmText: String? = null,
    errorCause: String? = null,
    title: String? = null,
) {
    // Looked up through get; it supplies the OK label and the fallback title.
    val i18n = get<I18nView>()
    AlertDialog(
        onDismissRequest = dismissAction,
        confirmButton = {
            confirmText?.let {
                // Rendered only for a non-null confirmText; with the default confirmAction a click
                // does nothing.
                ThemedButton(
                    onClick = confirmAction,
                    style = MaterialTheme.components.primaryButton,
                ) {
                    Text(confirmText)
                }
            }
        },
        modifier = Modifier
            .defaultMinSize(minWidth = 400.dp)
            .background(MaterialTheme.colorScheme.errorContainer),
        dismissButton = {
            ThemedButton(
                onClick = dismissAction,
                style = MaterialTheme.components.primaryButton
            ) {
                Text(i18n.ok())
            }
        },
        title = {
            if (title != null) {
                Text(title)
            } else {
                // A null title falls back to the localized generic error heading.
                Text(i18n.anErrorHasOccurred())
            }
        },
        text = {
            ErrorText(errorMessage, errorCause)
        },
        shape = RoundedCornerShape(4.dp),
    )
}

@Composable
fun ErrorText(errorMessage: String, errorCause: String?) {
    // Without a cause the body is just the message; with one, the cause sits below a divider
    // padded by 10 dp on each side and is tinted in the error color.
    if(errorCause == null) {
        Text(errorMessage)
    } else {
        Column {
            Text(errorMessage)
            Spacer(Modifier.size(10.dp))
            HorizontalDivider()
            Spacer(Modifier.size(10.dp))
            Text(errorCause, color = MaterialTheme.colorScheme.error)
        }
    }
}
