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

    // The receiver is passed on as lazyItemScope so the view draws within this list item.
    view.create(
        lazyItemScope = this,
        roomId = roomId,
        roomListViewModel = roomListViewModel,
        roomListElementViewModel = roomListElementViewModel
    )
}
