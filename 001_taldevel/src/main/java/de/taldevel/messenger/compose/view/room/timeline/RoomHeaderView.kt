package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.RoomHeaderViewModel

/**
 * A pluggable room header that takes the same two flags RoomContent passes on.
 */
interface RoomHeaderView {
    @Composable
    fun create(
        roomHeaderViewModel: RoomHeaderViewModel,
        showSettingsButton: Boolean,
        showBackButton: Boolean,
    )
}
