/*
 * Contract for a composable that renders the profile screen from the multi-messenger and the
 * existing profiles keyed by String.
 */
package de.taldevel.messenger.compose.view.profiles

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerProfileSettings

interface ProfilesView {
    @Composable
    fun create(
        matrixMultiMessenger: MatrixMultiMessenger,
        existingProfiles: Map<String, MatrixMultiMessengerProfileSettings>
    )
}
