/*
 * Rendering contract for the accounts overview, which the AccountsOverview composable calls with
 * its view model.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.AccountsOverviewViewModel

interface AccountsOverviewView {
    @Composable
    fun create(viewModel: AccountsOverviewViewModel)
}
