/*
 * Shows location messages in a room timeline: the full form is a bubble with the description and a
 * tappable geo URI, and the reply form is a short pill with the description only. The view class
 * maps its four display contexts onto two composables. Timeline and preview both use
 * LocationMessageElement and differ only in the preview flag. Both reply contexts use
 * LocationReplyElement.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.MessageBubble
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

class LocationRoomMessageTimelineElementView : TimelineElementView<RoomMessageTimelineElementViewModel.Location> {
    override val supports = RoomMessageTimelineElementViewModel.Location::class
    /**
     * Nothing needs to load before a location can be drawn, so this returns at once.
     */
    override suspend fun waitFor(element: RoomMessageTimelineElementViewModel.Location) = Unit

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Location
    ) {
        // preview = false gives the full bubble used in the room timeline.
        LocationMessageElement(
            holder,
            element, preview = false
        )
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Location
    ) {
        // Same bubble as in the timeline, with preview = true forwarded to MessageBubble's
        // isPreview.
        LocationMessageElement(holder, element, preview = true)
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Location
    ) {
        // Both reply contexts share this pill, so a change to LocationReplyElement affects both of
        // them.
        LocationReplyElement(holder, element)
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Location
    ) {
        LocationReplyElement(holder, element)
    }
}

/** The place's description and its `geo:` URI, which opens in a maps app. */
@Composable
fun LocationMessageElement(holder: BaseTimelineElementHolderViewModel, element: RoomMessageTimelineElementViewModel.Location, preview: Boolean) {
    // The handler is read during composition because composition locals cannot be read inside the
    // click lambda.
    val uriHandler = LocalUriHandler.current
    MessageBubble(holder, false, isPreview = preview) {
        Column(Modifier.padding(start = 10.dp, top = 5.dp, end = 10.dp)) {
            Text(element.body, style = MaterialTheme.typography.bodyMedium)
            // runCatching discards any exception from openUri, for example when no app can handle
            // the URI, so a tap then does nothing instead of crashing.
            Text(
                element.geoUri,
                Modifier.clickable { runCatching { uriHandler.openUri(element.geoUri) } },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The reply pill cuts the description to two lines with an ellipsis and leaves out the geo URI.
 */
@Composable
fun LocationReplyElement(holder: TimelineElementHolderViewModel, element: RoomMessageTimelineElementViewModel.Location) =
    ReferencedMessagePill(holder) {
        Text(element.body, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
