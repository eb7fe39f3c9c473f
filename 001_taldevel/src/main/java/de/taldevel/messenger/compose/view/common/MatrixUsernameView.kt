/*
 * Contract for the composable that MatrixUsername delegates to. The username is a MutableState, so
 * the implementation can write edits back to the caller.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

interface MatrixUsernameView {

    @Composable
    fun create(
        username: MutableState<TextFieldValue>,
        label: String,
        enabled: Boolean,
        modifier: Modifier,
        content: (@Composable () -> Unit)?
    )
}
