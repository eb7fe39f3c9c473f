/*
 * Composable entry point that gets an AccountsOverviewView implementation through get and hands it
 * the view model to render.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.settings.AccountsOverviewViewModel

@Composable
fun AccountsOverview(accountsOverviewViewModel: AccountsOverviewViewModel) {
    // Runs on every recomposition, because nothing remembers the result.
    val accountsOverviewView = get<AccountsOverviewView>()
    accountsOverviewView.create(accountsOverviewViewModel)
}
