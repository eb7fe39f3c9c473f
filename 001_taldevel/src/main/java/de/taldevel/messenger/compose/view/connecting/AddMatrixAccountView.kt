/*
 * Being a fun interface, a single composable lambda can supply the screen that AddMatrixAccount
 * resolves.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModel

fun interface AddMatrixAccountView {
    @Composable
    fun create(addMatrixAccountViewModel: AddMatrixAccountViewModel)
}
