/*
 * Contract that UiaActionConfirmation resolves and calls to draw a confirmation from its view
 * model.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaActionConfirmationViewModel

interface UiaActionConfirmationView {
  @Composable
  fun create(viewModel: UiaActionConfirmationViewModel)
}
