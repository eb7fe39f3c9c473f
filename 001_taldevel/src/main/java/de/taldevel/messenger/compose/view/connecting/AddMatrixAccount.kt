/*
 * Renders the add-account screen by resolving an AddMatrixAccountView through get and handing it
 * the view model, and decides whether a given add-account state should accept user input.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountState
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModel

@Composable
fun AddMatrixAccount(addMatrixAccountViewModel: AddMatrixAccountViewModel) {
    val view = get<AddMatrixAccountView>()
    view.create(addMatrixAccountViewModel)

}

/**
 * True only for None and Failure, so input stays locked in every other state and reopens after a
 * failure for a retry.
 */
fun AddMatrixAccountState.inputEnabled(): Boolean =
    this is AddMatrixAccountState.None
            || this is AddMatrixAccountState.Failure
