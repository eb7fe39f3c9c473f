/*
 * Shows the matrix client initialization failure screen by giving its view model to the
 * MatrixClientInitializationFailureView implementation that DI.get returns, so the layout lives
 * outside callers.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.MatrixClientInitializationFailureViewModel

@Composable
fun MatrixClientInitializationFailure(matrixClientInitializationFailureViewModel: MatrixClientInitializationFailureViewModel) {
    val view = DI.get<MatrixClientInitializationFailureView>()
    view.create(matrixClientInitializationFailureViewModel)
}
