/*
 * Renders the email identity step: a UiaEmailIdentityStepView is obtained through get, and its
 * create draws the step from the given view model.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepEmailIdentityViewModel

@Composable
fun UiaEmailIdentityStep(uiaStepEmailIdentityViewModel: UiaStepEmailIdentityViewModel) {
  val uiaStepEmailIdentityView = get<UiaEmailIdentityStepView>()
  uiaStepEmailIdentityView.run { create(viewModel = uiaStepEmailIdentityViewModel) }
}
