/*
 * Declares the composable contract that PasswordLogin fetches through get and calls with the
 * password-login view model.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.connecting.PasswordLoginViewModel

interface PasswordLoginView {
    @Composable
    fun create(passwordLoginViewModel: PasswordLoginViewModel)
}
