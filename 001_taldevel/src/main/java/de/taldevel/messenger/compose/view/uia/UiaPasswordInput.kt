/*
 * renders the password UIA step by delegating to whichever UiaPasswordInputView the container
 * supplies
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepPasswordViewModel

@Composable
fun UiaPasswordInput(
	uiaStepPasswordViewModel: UiaStepPasswordViewModel
) {
	// resolve the platform-specific implementation from the DI container
	val view = get<UiaPasswordInputView>()
	// the view model is forwarded as is; this function keeps no state of its own
	view.create(
		uiaStepPasswordViewModel,
	)
}
