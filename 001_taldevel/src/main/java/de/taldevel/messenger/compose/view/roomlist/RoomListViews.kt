/*
 * Lays out the room-list pane and the scrolling list of rooms. RoomListContainerViewImpl stacks a
 * header row, three banners and the list in one full-size column, and passes the same
 * RoomListViewModel to each part. RoomListViewImpl reads that model's rooms flow and draws each
 * room through RoomListElementContainer.
 */
package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.roomlist.header.AccountData
import de.taldevel.messenger.compose.view.roomlist.header.AccountOptions
import de.taldevel.messenger.compose.view.roomlist.header.CloseProfile
import de.taldevel.messenger.compose.view.roomlist.header.NotVerifiedBanner
import de.taldevel.messenger.compose.view.roomlist.header.SearchRoomsBanner
import de.taldevel.messenger.compose.view.roomlist.header.ShowSearch
import de.taldevel.messenger.compose.view.roomlist.header.SyncErrorBanner
import de.taldevel.messenger.compose.view.roomlist.room.RoomListElementContainer
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

/** The room-list pane: the header with the account and its actions, the banners, then the list. */
class RoomListContainerViewImpl : RoomListContainerView {
    @Composable
    override fun create(roomListViewModel: RoomListViewModel) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weighted box takes whatever width the three buttons leave, so the buttons
                // keep their size beside long account data.
                Box(Modifier.weight(1f)) { AccountData(roomListViewModel) }
                ShowSearch(roomListViewModel)
                AccountOptions(roomListViewModel.accountViewModel, roomListViewModel)
                CloseProfile(roomListViewModel)
            }
            SyncErrorBanner(roomListViewModel)
            NotVerifiedBanner(roomListViewModel)
            SearchRoomsBanner(roomListViewModel)
            // The list gets the height left under the header and banners, so a shown banner pushes
            // the list down instead of covering it.
            Box(Modifier.weight(1f)) { RoomList(roomListViewModel) }
        }
    }
}

/** The rooms, staying at the top when a new one comes in there, and the button that makes a new one. */
class RoomListViewImpl : RoomListView {
    @Composable
    override fun create(viewModel: RoomListViewModel) {
        val rooms = viewModel.rooms.collectAsState().value
        val roomListState = rememberLazyListState()
        // Keyed on the first room's id, the effect runs on first composition and again each time a
        // different room becomes first, or the list becomes empty (a null key). Each run calls
        // scrollToTopIfItemOneVisible with the list state.
        LaunchedEffect(rooms.firstOrNull()?.roomId) { scrollToTopIfItemOneVisible(roomListState) }
        Box(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), roomListState) {
                // Keying by the full room id lets a row keep its state when rooms reorder.
                // LazyColumn throws on duplicate keys, so each room id may appear only once.
                items(rooms, key = { it.roomId.full }) { RoomListElementContainer(it.roomId, viewModel, it) }
            }
            // The button comes after the list in the Box, so it is drawn over the list.
            CreateRoomFloatingButton(viewModel)
        }
    }
}
