/*
 * Looks up the registered AccountOptionsView through get and forwards both view models to it.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

@Composable
internal fun AccountOptions(
    accountViewModel: AccountViewModel,
    roomListViewModel: RoomListViewModel
) = get<AccountOptionsView>().run {
    // Passed by position, so the account model fills the interface's activeAccountViewModel
    // parameter.
    create(accountViewModel, roomListViewModel)
}
