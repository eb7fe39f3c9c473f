/*
 * Provides a password input with a show/hide toggle. Edits go straight into the caller's password
 * state, while a local flag decides whether the text is masked.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView

/**
 * A single-line, full-width password field bound to [password]. The text is hidden until the
 * eye button is pressed. [modifier] goes to the text field itself.
 */
@Composable
fun PasswordField(
    password: MutableState<TextFieldValue>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    passwordPlaceholder: (@Composable () -> Unit)? = null,
) {
    val i18n = get<I18nView>()
    // This uses remember, not rememberSaveable, so the flag is not saved and returns to hidden
    // whenever this state is recreated. Each field has its own flag.
    var visible by remember { mutableStateOf(false) }
    // Masking is only visual: password.value always holds the plain text, whatever the visible
    // flag says. The keyboard type requests a password keyboard.
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = passwordPlaceholder,
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon shows what a tap will do: offer hiding while the text is visible, offer
                // showing while it is masked.
                if (visible) Icon(Icons.Default.VisibilityOff, i18n.commonHidePassword())
                else Icon(Icons.Default.Visibility, i18n.commonShowPassword())
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
