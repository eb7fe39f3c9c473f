/*
 * Declares a composable entry point that builds the account-removal UI from the view model it is
 * given.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.connecting.RemoveMatrixAccountViewModel

interface RemoveMatrixAccountView {
    @Composable
    fun create(removeMatrixAccountViewModel: RemoveMatrixAccountViewModel)
}
