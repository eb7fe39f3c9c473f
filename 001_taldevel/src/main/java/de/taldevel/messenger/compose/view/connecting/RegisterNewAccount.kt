/*
 * Shows the account-registration screen by fetching a RegisterNewAccountView from get and passing
 * it the view model; all UI comes from that implementation.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.RegisterMatrixAccountViewModel

@Composable
fun RegisterNewAccount(registerMatrixAccountViewModel: RegisterMatrixAccountViewModel) {
    get<RegisterNewAccountView>().create(registerMatrixAccountViewModel)
}
