/*
 * Renders the self-verification wizard. It gets a SelfVerificationWizardView through get() and
 * forwards both the view model and the skippable flag.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationViewModel

@Composable
fun SelfVerificationWizard(selfVerificationViewModel: SelfVerificationViewModel, skippable: Boolean = true) {
    val selfVerificationWizard: SelfVerificationWizardView = get()
    selfVerificationWizard.create(selfVerificationViewModel, skippable)
}
