/*
 * renders the fallback UIA step by delegating to whichever UiaFallbackFlowView the container
 * supplies
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepFallbackViewModel

@Composable
fun UiaFallbackFlow(
    uiaStepFallbackViewModel: UiaStepFallbackViewModel
) {
	// resolve the platform-specific implementation from the DI container
	val view = get<UiaFallbackFlowView>()
	// the view model is forwarded as is; this function keeps no state of its own
	view.create(
		uiaStepFallbackViewModel,
	)
}
