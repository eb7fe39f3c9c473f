package de.taldevel.messenger.compose.view.root

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.roomlist.RoomListSwitch
import de.taldevel.trixnity.messenger.viewmodel.MainViewModel

/** The main screen: the room-list pane with what is opened from it, under the first-sync overlay. */
@Composable
fun MainView(mainViewModel: MainViewModel) {
    Box(Modifier.fillMaxSize()) {
        RoomListSwitch(mainViewModel)
        SyncOverlay(mainViewModel.syncViewModel)
    }
}
