/*
 * Draws the single sign-on login step from two state flows of SSOLoginViewModel. It shows an
 * optional hint to finish login on an external page, then a status area with an error message, a
 * progress bar, or nothing. Both flows are collected as Compose state, so each new value
 * recomposes this UI.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountState
import de.taldevel.trixnity.messenger.viewmodel.connecting.SSOLoginViewModel

class SSOLoginViewImpl : SSOLoginView {
    @Composable
    override fun create(ssoLoginViewModel: SSOLoginViewModel) {
        // Reading .value ties recomposition to the flow, and a Failure carries the message text
        // shown below.
        val state = ssoLoginViewModel.addMatrixAccountState.collectAsState().value
        val waitForRedirect = ssoLoginViewModel.waitForRedirect.collectAsState().value
        val i18n = DI.get<I18nView>()
        if (waitForRedirect) {
            // A null providerName falls back to the literal "SSO" in the hint text.
            Text(i18n.externalLogin(ssoLoginViewModel.providerName ?: "SSO"))
            Spacer(Modifier.height(20.dp))
        }
        // The 20 dp minimum height keeps the status area in place even for None and Success, which
        // draw nothing inside it.
        Box(contentAlignment = Alignment.TopStart, modifier = Modifier.defaultMinSize(minHeight = 20.dp)) {
            when (state) {
                AddMatrixAccountState.None -> {}
                is AddMatrixAccountState.Failure -> {
                    Text(
                        state.message,
                        color = MaterialTheme.colorScheme.error
                    )
                }

                AddMatrixAccountState.Success -> {}
                AddMatrixAccountState.Connecting -> {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
