/*
 * Contract that UiaRegistrationToken resolves from DI to render a registration-token step.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepRegistrationTokenViewModel

interface UiaRegistrationTokenView {
    @Composable
    fun create(model: UiaStepRegistrationTokenViewModel)
}
