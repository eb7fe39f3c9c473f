package de.taldevel.messenger.compose.view.roomlist.room

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

import net.alvetra.trixnity.core.model.RoomId

@Composable
fun LazyItemScope.RoomListElementContainer(
    roomId: RoomId,
    roomListViewModel: RoomListViewModel,
    roomListElementViewModel: RoomListElementViewModel,
) {
    // Looked up on each composition; the resolved view supplies the actual layout.
    val view = get<RoomListElementContainerView>()

    // The receiver is passed on as the view's LazyItemScope so the view draws within this list item.
    with(view) {
        create(
            roomId = roomId,
            roomListViewModel = roomListViewModel,
            roomListElementViewModel = roomListElementViewModel
        )
    }
}

/** Draws one room of the list as an item of its lazy column, and opens the room on a tap. */
interface RoomListElementContainerView {
    @Composable
    fun LazyItemScope.create(
        roomId: RoomId,
        roomListViewModel: RoomListViewModel,
        roomListElementViewModel: RoomListElementViewModel,
    )
}
