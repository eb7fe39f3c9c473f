/*
 * Contract for a swappable composable drawing account options from an account view model and the
 * room list view model.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

interface AccountOptionsView {
    @Composable
    fun create(activeAccountViewModel: AccountViewModel, roomListViewModel: RoomListViewModel)
}
