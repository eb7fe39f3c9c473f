/*
 * Contract resolved by UiaEmailIdentityStep; its composable create draws the email identity step
 * from the view model.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepEmailIdentityViewModel

interface UiaEmailIdentityStepView {
  @Composable
  fun create(viewModel: UiaStepEmailIdentityViewModel)
}
