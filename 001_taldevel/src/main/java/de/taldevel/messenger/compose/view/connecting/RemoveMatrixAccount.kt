/*
 * Renders the remove-account screen the same way AddMatrixAccount does: get resolves a
 * RemoveMatrixAccountView, which then receives the view model.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.RemoveMatrixAccountViewModel

@Composable
fun RemoveMatrixAccount(removeMatrixAccountViewModel: RemoveMatrixAccountViewModel) {
    val view = get<RemoveMatrixAccountView>()
    view.create(removeMatrixAccountViewModel)
}
