package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

/**
 * Shows only the element's fallbackBody as plain text. Padding has no bottom inset, so spacing
 * below comes from the surrounding layout.
 */
@Composable
fun UnknownMessageElement(element: RoomMessageTimelineElementViewModel.Unknown) {
    Column(
        modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = element.fallbackBody,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
