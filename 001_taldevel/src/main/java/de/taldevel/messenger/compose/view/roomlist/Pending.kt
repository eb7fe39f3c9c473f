// PENDING: placeholders until the area's screens land; delete each when its real composable is in.
package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

@Composable
fun RoomListContainer(roomListViewModel: RoomListViewModel) {
}
