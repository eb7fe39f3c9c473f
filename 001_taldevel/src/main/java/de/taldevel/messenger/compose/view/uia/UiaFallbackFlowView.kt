/*
 * platform contract for drawing the fallback step; UiaFallbackFlow resolves an implementation and
 * calls create
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepFallbackViewModel

interface UiaFallbackFlowView {
    @Composable
    fun create(
        uiaStepFallbackViewModel: UiaStepFallbackViewModel
    )
}
