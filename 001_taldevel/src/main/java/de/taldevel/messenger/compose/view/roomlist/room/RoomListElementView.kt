/*
 * Declares a composable contract that draws one room list entry from the list's view model and
 * that entry's view model.
 */
package de.taldevel.messenger.compose.view.roomlist.room

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

interface RoomListElementView {

    /**
     * Unlike the container's create, this has no LazyItemScope receiver and no room id.
     */
    @Composable
    fun create(
        roomListViewModel: RoomListViewModel,
        roomListElementViewModel: RoomListElementViewModel
    )
}
