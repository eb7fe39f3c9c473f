/*
 * renders the MSISDN UIA step by delegating to whichever UiaMsisdnStepView the container supplies
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepMsisdnViewModel

@Composable
fun UiaMsisdnStep(
	uiaStepMsisdnViewModel: UiaStepMsisdnViewModel
) {
	// resolve the platform-specific implementation from the DI container
	val view = get<UiaMsisdnStepView>()
	// the view model is forwarded as is; nothing is remembered here
	view.create(
		uiaStepMsisdnViewModel,
	)
}
