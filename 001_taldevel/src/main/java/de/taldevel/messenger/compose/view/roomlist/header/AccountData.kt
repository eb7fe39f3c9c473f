/*
 * Looks up the registered AccountDataView through get and hands it the room list view model to
 * draw.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

@Composable
internal fun AccountData(
    roomListViewModel: RoomListViewModel
) = get<AccountDataView>().run {
    create(roomListViewModel)
}
