package de.taldevel.trixnity.messenger.viewmodel.connecting

/**
 * How finding a homeserver or logging in there stands; a [Failure] carries the text to show.
 */
sealed interface AddMatrixAccountState {
    data object None : AddMatrixAccountState
    data object Connecting : AddMatrixAccountState
    data class Failure(val message: String) : AddMatrixAccountState
    data object Success : AddMatrixAccountState
}
