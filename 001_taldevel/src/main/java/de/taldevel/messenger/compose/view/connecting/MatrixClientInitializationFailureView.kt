package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.connecting.MatrixClientInitializationFailureViewModel

/**
 * Shows an error occurred while initializing a Matrix client.
 */
fun interface MatrixClientInitializationFailureView {
    /**
     * Renders the failure for the given view model; as a fun interface it can be implemented by a
     * lambda.
     */
    @Composable
    fun create(matrixClientInitializationFailureViewModel: MatrixClientInitializationFailureViewModel)
}
