/*
 * Declares the composable entry point that a device verification screen implements. It receives
 * the verification view model to render.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModel

interface DeviceVerificationWizardView {
    @Composable
    fun create(verificationViewModel: VerificationViewModel)
}
