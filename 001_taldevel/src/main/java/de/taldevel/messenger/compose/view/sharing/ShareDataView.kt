/*
 * Contract for a composable that renders UI from a ShareDataViewModel.
 */
package de.taldevel.messenger.compose.view.sharing

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.sharing.ShareDataViewModel

interface ShareDataView {
    /**
     * Callable only from another composable function.
     */
    @Composable
    fun create(viewModel: ShareDataViewModel)
}
