/*
 * Contract for a view that renders a room list view model as composable UI.
 */
package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

interface RoomListContainerView {
    @Composable
    fun create(roomListViewModel: RoomListViewModel)
}
