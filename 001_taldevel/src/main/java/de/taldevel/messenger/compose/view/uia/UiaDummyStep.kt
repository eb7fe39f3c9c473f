/*
 * Renders the dummy step by resolving a UiaDummyStepView through get and passing the view model
 * unchanged to its create function.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepDummyViewModel

@Composable
fun UiaDummyStep(uiaStepDummyViewModel: UiaStepDummyViewModel) {
  val uiaStepDummyView = get<UiaDummyStepView>()
  uiaStepDummyView.run { create(viewModel = uiaStepDummyViewModel) }
}
