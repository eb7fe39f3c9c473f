/*
 * Shows the view model's accounts, each with a remove button, plus an add button. Adding and
 * removing live in the view model as nullable child view models, collected after the column. A
 * non-null add model opens a modal with AddMatrixAccount, and a non-null remove model draws
 * RemoveMatrixAccount.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.common.MessengerModal
import de.taldevel.messenger.compose.view.connecting.AddMatrixAccount
import de.taldevel.messenger.compose.view.connecting.RemoveMatrixAccount
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.settings.AccountsOverviewViewModel

/** The accounts, each with a remove button, and a button that adds one in a modal. */
class AccountsOverviewViewImpl : AccountsOverviewView {
    @Composable
    override fun create(viewModel: AccountsOverviewViewModel) {
        val i18n = get<I18nView>()
        val small = MaterialTheme.messengerDpConstants.small
        Column {
            Header(onBack = viewModel::close, title = i18n.accountsOverviewTitle())
            // There is one row per account id, showing its full form. An empty list leaves only
            // the header and the add button.
            viewModel.accounts.collectAsState().value.forEach { userId ->
                Row(Modifier.fillMaxWidth().padding(horizontal = small * 2), verticalAlignment = Alignment.CenterVertically) {
                    Text(userId.full, Modifier.weight(1f))
                    // Each row's button passes that row's userId to the view model.
                    ThemedIconButton(onClick = { viewModel.removeAccount(userId) }) {
                        Icon(Icons.Default.Delete, i18n.commonRemove())
                    }
                }
            }
            ThemedButton(onClick = viewModel::addAccount, modifier = Modifier.padding(small * 2)) {
                Text(i18n.accountsOverviewAddAccount())
            }
        }
        // This sits after the column, so the modal is composed over the list. Closing it calls
        // closeAddAccount, and it disappears only when addMatrixAccountViewModel becomes null
        // again.
        viewModel.addMatrixAccountViewModel.collectAsState().value?.let {
            MessengerModal(onClose = viewModel::closeAddAccount, title = i18n.accountsOverviewAddAccount()) {
                AddMatrixAccount(it)
            }
        }
        // No modal wrapper is added here; RemoveMatrixAccount is drawn whenever its view model is
        // non-null.
        viewModel.removeMatrixAccountViewModel.collectAsState().value?.let { RemoveMatrixAccount(it) }
    }
}
