/*
 * Declares the composable contract for a redo-self-verification screen. RedoSelfVerificationWizard
 * obtains an implementation through get() and calls create.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.verification.RedoSelfVerificationViewModel

interface RedoSelfVerificationWizardView {
    @Composable
    fun create(redoSelfVerificationViewModel: RedoSelfVerificationViewModel)
}
