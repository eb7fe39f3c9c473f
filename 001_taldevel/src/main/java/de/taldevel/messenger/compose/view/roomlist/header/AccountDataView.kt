/*
 * Contract for a swappable composable that draws account data for the room list.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

interface AccountDataView {
    @Composable
    fun create(roomListViewModel: RoomListViewModel)
}
