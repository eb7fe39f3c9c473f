/*
 * Renders the avatar by collecting the view model's active account and picking a signed-in or
 * no-account composable.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel

class AccountAvatarViewImpl : AccountAvatarView {
    @Composable
    override fun RowScope.create(accountViewModel: AccountViewModel) {
        // The initial value is null, so the no-account branch draws until the flow first emits.
        val activeAccount = accountViewModel.activeAccount.collectAsState(null).value
        if (activeAccount != null) {
            ActiveAccountData(activeAccount, accountViewModel)
        } else {
            NoAccountActiveAccountData(accountViewModel)
        }
    }
}
