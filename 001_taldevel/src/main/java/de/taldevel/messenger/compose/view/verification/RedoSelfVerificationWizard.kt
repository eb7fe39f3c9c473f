package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.verification.RedoSelfVerificationViewModel

@Composable
fun RedoSelfVerificationWizard(redoSelfVerificationViewModel: RedoSelfVerificationViewModel) {
    // The fully qualified name refers to the interface in this package, which is resolved through
    // get().
    val redoSelfVerificationWizard: de.taldevel.messenger.compose.view.verification.RedoSelfVerificationWizardView =
        get()
    redoSelfVerificationWizard.create(redoSelfVerificationViewModel)
}
