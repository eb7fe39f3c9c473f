/*
 * Lays out one room list row: the room name and optional content stacked on the left, a 10 dp gap,
 * then the caller's buttons on the right. The name is collected as Compose state, so the row
 * recomposes whenever the view model's name changes.
 */
package de.taldevel.messenger.compose.view.roomlist.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListElementViewModel

@Composable
fun SpecialRoomComponent(
    roomListElementViewModel: RoomListElementViewModel,
    content: @Composable (ColumnScope.() -> Unit) = { },
    buttons: @Composable (RowScope.() -> Unit)
) {
    val roomName = roomListElementViewModel.roomName.collectAsState()
    Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
        // The unfilled weight lets this column shrink to the space left after the buttons, so long
        // names never push the buttons off the row.
        Column(
            modifier = Modifier.fillMaxWidth()
                .weight(1f, false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RoomName(roomName.value)
            // Defaults to empty, leaving only the name shown.
            content()
        }
        Spacer(Modifier.size(10.dp))
        buttons()
    }
}
