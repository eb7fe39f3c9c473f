/*
 * Shows the Matrix client initialization screen by resolving a MatrixClientInitializationView
 * through get and letting it render the given view model.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.MatrixClientInitializationViewModel

@Composable
fun MatrixClientInitialization(
    matrixClientInitializationViewModel: MatrixClientInitializationViewModel
) {
    // The concrete view comes from get, so replacing it needs no change here.
    val matrixClientInitializationView = get<MatrixClientInitializationView>()
    matrixClientInitializationView.create(matrixClientInitializationViewModel)
}
