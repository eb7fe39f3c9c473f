/*
 * Declares the composable entry point that RegisterNewAccount fetches through get to draw the
 * registration screen.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.connecting.RegisterMatrixAccountViewModel

interface RegisterNewAccountView {
    @Composable
    fun create(registerMatrixAccountViewModel: RegisterMatrixAccountViewModel)
}
