/*
 * Contract for a composable that draws the room list from a RoomListViewModel.
 */
package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

interface RoomListView {
    @Composable
    fun create(viewModel: RoomListViewModel)
}
