/*
 * Supplies parts of the room list's header: the active account block, the account data pieces,
 * account picker entries, and the buttons that close the profile and toggle the search. The Impl
 * classes take the RoomListViewModel and reach the account model through its accountViewModel. The
 * plain composables are building blocks for other header views. ActiveAccountData needs a RowScope
 * because it sets a weight.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.roomlist.Account
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel
import net.alvetra.trixnity.core.model.UserId

/** The active account in the header, filling the room the header's buttons leave. */
class AccountDataViewImpl : AccountDataView {
    @Composable
    override fun create(roomListViewModel: RoomListViewModel) {
        Row(Modifier.padding(start = MaterialTheme.messengerDpConstants.small), verticalAlignment = Alignment.CenterVertically) {
            // Draws the AccountAvatarView bound through get, inside a padded, vertically centered
            // row.
            get<AccountAvatarView>().run { create(roomListViewModel.accountViewModel) }
        }
    }
}

/** The avatar, display name and id of [activeAccount]. */
@Composable
fun RowScope.ActiveAccountData(activeAccount: Account, accountViewModel: AccountViewModel) {
    Avatar(activeAccount.avatar, activeAccount.initials)
    // weight(1f, false) lets the column shrink to its text but never take more than the room left.
    // Long names are then cut by the ellipses below instead of pushing other items away.
    Column(Modifier.padding(horizontal = MaterialTheme.messengerDpConstants.small).weight(1f, false)) {
        // The name and the full id each keep to one line.
        Text(activeAccount.displayName, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(activeAccount.userId.full, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The avatars of all accounts, while none is the active one. */
@Composable
fun NoAccountActiveAccountData(accountViewModel: AccountViewModel) {
    // Negative spacing overlaps each avatar with the one before it by 8 dp.
    Row(horizontalArrangement = Arrangement.spacedBy((-8).dp)) {
        // This recomposes whenever the accounts flow emits. An empty list draws an empty row.
        accountViewModel.accounts.collectAsState().value.forEach { Avatar(it.avatar, it.initials, size = 32.dp) }
    }
}

@Composable
fun SelectAccountHeader(text: String) {
    Text(text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge)
}

@Composable
fun AccountMenuItem(account: Account, selectAccount: (UserId) -> Unit) {
    // The entry is labelled with the full user id, and its click passes that id to selectAccount.
    DropdownMenuItem(
        text = { Text(account.userId.full) },
        onClick = { selectAccount(account.userId) },
        leadingIcon = { Avatar(account.avatar, account.initials, size = 24.dp) },
    )
}

class CloseProfileViewImpl : CloseProfileView {
    @Composable
    override fun create(roomListViewModel: RoomListViewModel) {
        // The icon's description comes from i18n, so screen readers announce the action.
        ThemedIconButton(onClick = roomListViewModel::closeProfile) {
            Icon(Icons.AutoMirrored.Filled.Logout, get<I18nView>().accountCloseProfile())
        }
    }
}

class ShowSearchViewImpl : ShowSearchView {
    @Composable
    override fun create(roomListViewModel: RoomListViewModel) {
        // One button for both directions: each click calls toggleSearch.
        ThemedIconButton(onClick = roomListViewModel::toggleSearch) {
            Icon(Icons.Default.Search, get<I18nView>().roomListSearchFilter())
        }
    }
}
