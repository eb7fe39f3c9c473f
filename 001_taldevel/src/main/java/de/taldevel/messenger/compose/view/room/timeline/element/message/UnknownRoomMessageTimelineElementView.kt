/*
 * Shows room messages of the Unknown type using only their fallbackBody text. Full timeline
 * entries and previews share UnknownMessageElement and ignore the holder. Both reply forms put the
 * text in italics inside ReferencedMessagePill together with the holder. The two reply forms
 * differ only in line limit, with four in the timeline and two when quoted in the send-message
 * area. No other field of the element is read, and waitFor does no work.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel
import kotlin.reflect.KClass

class UnknownRoomMessageTimelineElementView :
    TimelineElementView<RoomMessageTimelineElementViewModel.Unknown> {
    override val supports: KClass<RoomMessageTimelineElementViewModel.Unknown> =
        RoomMessageTimelineElementViewModel.Unknown::class

    /**
     * Returns immediately, because fallbackBody is read directly and nothing has to be loaded
     * first.
     */
    override suspend fun waitFor(element: RoomMessageTimelineElementViewModel.Unknown) {
    }

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Unknown
    ) {
        // holder is unused here, so the result is the same as createAsPreview.
        UnknownMessageElement(element)
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Unknown
    ) {
        UnknownMessageElement(element)
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Unknown
    ) {
        // Long fallback text is cut after four lines with an ellipsis and shown in italic
        // bodySmall.
        ReferencedMessagePill(holder, {
            Text(
                text = element.fallbackBody,
                fontStyle = FontStyle.Italic,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                style = MaterialTheme.typography.bodySmall,
            )
        })
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Unknown
    ) {
        // This is the same quote as in the timeline but capped at two lines, so the reply shown in
        // the send-message form stays short.
        ReferencedMessagePill(holder, {
            Text(
                text = element.fallbackBody,
                fontStyle = FontStyle.Italic,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        })
    }
}

/**
 * Has no line limit or overflow handling, so the whole fallbackBody is shown. It is used for both
 * timeline and preview.
 */
@Composable
fun UnknownMessageElement(element: RoomMessageTimelineElementViewModel.Unknown) {
    // Padding is set on start, top and end only, so no space is added below the text.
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
