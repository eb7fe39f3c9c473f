/*
 * Shows the server discovery state by giving the add-account view model to the
 * ServerDiscoveryStateView implementation that DI.get returns.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModel

@Composable
fun ServerDiscoveryState(addMatrixAccountViewModel: AddMatrixAccountViewModel) {
    val view = DI.get<ServerDiscoveryStateView>()
    view.create(addMatrixAccountViewModel)
}
