/*
 * Composable contract for drawing the server input field; as a fun interface, one lambda can
 * implement it.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModel

fun interface ServerInputFieldView {
    @Composable
    fun create(viewModel: AddMatrixAccountViewModel)
}
