/*
 * Keeps a Compose TextFieldValue in two-way sync with a TextFieldViewModel, tagging each UI edit
 * with an epoch so that older model states are dropped.
 */
package de.taldevel.messenger.compose.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel

@Composable
fun TextFieldViewModel.collectAsTextFieldValueState(requester: FocusRequester? = null): MutableState<TextFieldValue> {
    val mutableUiEpoch = remember { mutableStateOf<ULong>(0U) }
    val mutableUiState = remember { mutableStateOf(value.toTextFieldValue()) }
    val uiState by mutableUiState
    // Reruns whenever the text or selection changes, raising the epoch before sending the edit
    // with it.
    LaunchedEffect(uiState) {
        mutableUiEpoch.value += 1U
        update(
            uiState.text,
            uiState.selection.let { selection -> IntRange(selection.start, selection.end) },
            mutableUiEpoch.value,
        )
    }
    LaunchedEffect(Unit) {
        collect { state ->
            // only take over states that are newer than what the UI has already sent
            if (state.epoch > mutableUiEpoch.value) {
                // Set one below the model's epoch because replacing uiState reruns the effect
                // above, which adds one back: a state with epoch 5 leaves the counter at 5 after
                // that echo.
                mutableUiEpoch.value = state.epoch - 1U
                mutableUiState.value = state.toTextFieldValue()
                requester?.requestFocus()
            }
        }
    }
    return mutableUiState
}

private fun TextFieldViewModel.State.toTextFieldValue(): TextFieldValue =
    TextFieldValue(
        text = text,
        selection = selection?.let {
            // Only the end is clamped to the text length, and a null selection becomes a cursor at
            // 0.
            TextRange(
                start = it.first,
                end = it.last.coerceIn(0..text.length)
            )
        } ?: TextRange(0),
    )
