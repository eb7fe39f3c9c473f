/*
 * Declares the composable contract that SSOLogin looks up through get and calls with its view
 * model.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.connecting.SSOLoginViewModel

interface SSOLoginView {
    @Composable
    fun create(ssoLoginViewModel: SSOLoginViewModel)
}
