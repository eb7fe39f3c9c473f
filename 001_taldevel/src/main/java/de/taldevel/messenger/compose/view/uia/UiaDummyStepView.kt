/*
 * Contract resolved by UiaDummyStep; create is composable, so it must be called from composition
 * with the step's view model.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepDummyViewModel

interface UiaDummyStepView {
  @Composable
  fun create(viewModel: UiaStepDummyViewModel)
}
