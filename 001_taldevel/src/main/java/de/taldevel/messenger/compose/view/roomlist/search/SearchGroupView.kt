/*
 * Declares a composable view contract that renders a search group from its view model.
 */
package de.taldevel.messenger.compose.view.roomlist.search

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.roomlist.SearchGroupViewModel

interface SearchGroupView {
    @Composable
    fun create(viewModel: SearchGroupViewModel)
}
