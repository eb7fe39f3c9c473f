/*
 * Shows the server input field by giving the add-account view model to the ServerInputFieldView
 * implementation that DI.get returns.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModel

@Composable
fun ServerInputField(addMatrixAccountViewModel: AddMatrixAccountViewModel) {
    val view = DI.get<ServerInputFieldView>()
    view.create(addMatrixAccountViewModel)
}
