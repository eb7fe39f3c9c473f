/*
 * Contract for the composable that renders Matrix client initialization; as a plain interface,
 * implementations cannot be lambdas.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.connecting.MatrixClientInitializationViewModel

interface MatrixClientInitializationView {
    @Composable
    fun create(matrixClientInitializationViewModel: MatrixClientInitializationViewModel)
}
