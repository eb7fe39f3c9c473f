/*
 * Obtains a MatrixUsernameView through get and hands it the username state, label, enabled flag,
 * modifier and optional extra content.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import de.taldevel.messenger.compose.view.get

@Composable
fun MatrixUsername(
    username: MutableState<TextFieldValue>,
    label: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)? = null
) {
    // Defaults are applied here, since the interface method declares none.
    get<MatrixUsernameView>().create(username, label, enabled, modifier, content)
}
