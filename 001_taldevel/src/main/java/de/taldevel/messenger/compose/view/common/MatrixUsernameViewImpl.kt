/*
 * Renders the user name input as an outlined text field. Every edit is written straight into the
 * username state it receives, so the caller reads the current text from the same MutableState it
 * passed in.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue

/**
 * A single-line, full-width field for a Matrix user name, without capitalisation or correction;
 * [content] sits at its end.
 */
class MatrixUsernameViewImpl : MatrixUsernameView {
    @Composable
    override fun create(
        username: MutableState<TextFieldValue>,
        label: String,
        enabled: Boolean,
        modifier: Modifier,
        content: (@Composable () -> Unit)?,
    ) {
        // The email keyboard type makes characters such as @ easy to reach. Turning off
        // capitalisation and autocorrect keeps the identifier exactly as typed. If content is
        // null, the field has no trailing icon.
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            modifier = modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(label) },
            trailingIcon = content,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Email,
            ),
            singleLine = true,
        )
    }
}
