package de.taldevel.trixnity.messenger.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The text of a text field. The UI sends each edit with a rising [State.epoch]; a text that the
 * view model sets gets an epoch above the UI's, so that the UI takes it over.
 */
interface TextFieldViewModel : StateFlow<TextFieldViewModel.State> {
    data class State(val text: String, val selection: IntRange? = null, val epoch: ULong = 0U)

    fun update(text: String, selection: IntRange? = null, epoch: ULong = value.epoch + 1U)
}

class TextFieldViewModelImpl(
    initialText: String = "",
    private val state: MutableStateFlow<TextFieldViewModel.State> =
        MutableStateFlow(TextFieldViewModel.State(initialText)),
) : TextFieldViewModel, StateFlow<TextFieldViewModel.State> by state {
    override fun update(text: String, selection: IntRange?, epoch: ULong) {
        state.value = TextFieldViewModel.State(text, selection, epoch)
    }
}
