/*
 * Shows the SSO login screen by forwarding its view model to the SSOLoginView returned from get.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.SSOLoginViewModel

@Composable
fun SSOLogin(ssoLoginViewModel: SSOLoginViewModel) {
    get<SSOLoginView>().create(ssoLoginViewModel)
}
