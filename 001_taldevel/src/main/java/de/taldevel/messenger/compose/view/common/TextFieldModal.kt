/*
 * Builds a one-field prompt dialog on top of MessengerModal. A scrollable body holds the message
 * and a text field that writes into the caller's state, followed by a cancel button and an OK
 * button.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView

/**
 * A [MessengerModal] that asks for one text: [message], a text field bound to [value], and
 * cancel and OK buttons. Closing the modal counts as cancel. [okText] defaults to "OK".
 */
@Composable
fun TextFieldModal(
    title: String,
    message: String,
    value: MutableState<TextFieldValue>,
    okClicked: () -> Unit,
    cancelClicked: () -> Unit,
    okText: String? = null,
    width: Dp = 560.dp,
) {
    // Localised labels for the buttons come from I18nView.
    val i18n = get<I18nView>()
    MessengerModal(onClose = cancelClicked, title = title, width = width) {
        // The body sits in MessengerModalContent, so a long message scrolls while the button row
        // stays visible.
        MessengerModalContent {
            Text(message, style = MaterialTheme.typography.bodyMedium)
            SmallSpacer()
            OutlinedTextField(
                value = value.value,
                onValueChange = { value.value = it },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // OK calls okClicked without checking or clearing the value; the caller reads value
        // itself. The cancel button passes an explicit Cancel label instead of the default Close.
        MessengerModalButtonRow(
            primaryAction = { NextButton(text = okText ?: i18n.commonOk(), onClick = okClicked) },
            secondaryAction = { CloseModalButton(onClick = cancelClicked, text = i18n.commonCancel()) },
        )
    }
}
