/*
 * Resolves a RoomListContainerView through get and lets it render the given room list view model.
 */
package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

@Composable
fun RoomListContainer(roomListViewModel: RoomListViewModel) {
    val view = get<RoomListContainerView>()
    view.create(roomListViewModel)
}
