/*
 * Renders the device verification wizard. It gets a DeviceVerificationWizardView implementation
 * from get() and hands it the view model. It holds no state or layout of its own.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModel

@Composable
fun DeviceVerificationWizard(verificationViewModel: VerificationViewModel) {
    val deviceVerificationWizard: DeviceVerificationWizardView = get()
    deviceVerificationWizard.create(verificationViewModel)
}
