/*
 * Renders the redo-self-verification wizard. It gets a RedoSelfVerificationWizardView through
 * get() and passes it the view model, with no state or layout of its own.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.verification.RedoSelfVerificationViewModel

@Composable
fun RedoSelfVerificationWizard(redoSelfVerificationViewModel: RedoSelfVerificationViewModel) {
    val redoSelfVerificationWizard: RedoSelfVerificationWizardView = get()
    redoSelfVerificationWizard.create(redoSelfVerificationViewModel)
}
