/*
 * Resolves a UiaActionConfirmationView via get and hands the given view model to its create
 * function, which does the actual rendering.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaActionConfirmationViewModel

@Composable
fun UiaActionConfirmation(uiaActionConfirmationViewModel: UiaActionConfirmationViewModel) {
  val uiaActionConfirmationView = get<UiaActionConfirmationView>()
  // run only makes the view the receiver so create can be called on it; the result is Unit and
  // nothing is returned.
  uiaActionConfirmationView.run { create(viewModel = uiaActionConfirmationViewModel) }
}
