package de.taldevel.trixnity.messenger.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A text that is changed in steps: [startEdit], then [approveEdit] (saves it) or [cancelEdit]. */
interface ApprovableTextFieldViewModel : TextFieldViewModel {
    val isEdit: StateFlow<Boolean>
    val isLoading: StateFlow<Boolean>
    fun startEdit()
    fun cancelEdit()
    fun approveEdit()
}

/** Shows [current] while not editing; [save] stores the approved text, [onError] hears of a failure. */
class ApprovableTextFieldViewModelImpl(
    private val scope: CoroutineScope,
    private val current: StateFlow<String>,
    private val onError: (Throwable) -> Unit,
    private val text: TextFieldViewModelImpl = TextFieldViewModelImpl(current.value),
    private val save: suspend (String) -> Result<*>,
) : ApprovableTextFieldViewModel, TextFieldViewModel by text {
    override val isEdit = MutableStateFlow(false)
    override val isLoading = MutableStateFlow(false)

    init {
        scope.launch { current.collect { if (!isEdit.value) text.update(it) } }
    }

    override fun startEdit() {
        isEdit.value = true
    }

    override fun cancelEdit() {
        isEdit.value = false
        text.update(current.value)
    }

    override fun approveEdit() {
        isLoading.value = true
        scope.launch {
            save(text.value.text.trim()).onSuccess { isEdit.value = false }.onFailure(onError)
            isLoading.value = false
        }
    }
}
