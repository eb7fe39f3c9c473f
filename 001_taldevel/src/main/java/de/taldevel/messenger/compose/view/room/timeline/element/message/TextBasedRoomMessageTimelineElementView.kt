/*
 * Renders text-based messages of a room timeline in four forms: as a bubble in the timeline, as a
 * preview, as a reply quote in the timeline and as a reply quote in the send-message area.
 * TextRoomMessageTimelineElementView binds these four entry points for the TextBased type and
 * forwards each one to a top-level composable below. The timeline form and the preview form share
 * one function, which differs only in the isPreview flag. Both reply forms wrap the body in
 * ReferencedMessagePill and cut it with an ellipsis, after four lines in the timeline and after
 * two in the send-message area.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.MessageBubble
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.TextBased
import kotlin.reflect.KClass

/** Text and emote messages (notices have their own view); nothing to wait for. */
class TextRoomMessageTimelineElementView : TimelineElementView<TextBased> {
    /**
     * Declares the element class this view handles, and the body function below checks for its
     * Emote and Notice subtypes.
     */
    override val supports: KClass<TextBased> = TextBased::class

    override suspend fun waitFor(element: TextBased) {
    }

    @Composable
    override fun createInTimeline(holder: BaseTimelineElementHolderViewModel, element: TextBased) =
        TextBasedRoomMessageTimelineElementView(holder, element, false)

    @Composable
    override fun createAsPreview(holder: TimelineElementHolderViewModel, element: TextBased) =
        TextBasedRoomMessageTimelineElementView(holder, element, true)

    @Composable
    override fun createReplyInTimeline(holder: TimelineElementHolderViewModel, element: TextBased) =
        TextReplyInTimeline(holder, element)

    @Composable
    override fun createReplyInSendMessage(holder: TimelineElementHolderViewModel, element: TextBased) =
        TextReplyInSendMessage(holder, element)
}

/** The body of a text-based message in its bubble: notices in italics, emotes after the sender's name. */
@Composable
fun TextBasedRoomMessageTimelineElementView(holder: BaseTimelineElementHolderViewModel, element: TextBased, isPreview: Boolean) {
    // The emote prefix reads the sender from a state flow, so the text recomposes once the sender
    // is known. Until then the name part is empty, so a body of "waves" shows as "*  waves" with
    // two spaces.
    val text = if (element is TextBased.Emote) "* ${holder.sender.collectAsState().value?.name.orEmpty()} ${element.body}"
    else element.body
    // isCompact is always false here. With isPreview true, MessageBubble draws only the content,
    // without alignment, menu or reactions.
    MessageBubble(holder, false, isPreview = isPreview) {
        // The bottom padding stays zero. A null fontStyle keeps the typography's own style for
        // messages that are not notices.
        Text(
            text,
            Modifier.padding(start = 10.dp, top = 5.dp, end = 10.dp),
            fontStyle = if (element is TextBased.Notice) FontStyle.Italic else null,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun TextReplyInTimeline(holder: TimelineElementHolderViewModel, element: TextBased) = ReferencedMessagePill(holder) {
    // Four lines at most in the timeline quote.
    Text(element.body, maxLines = 4, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun TextReplyInSendMessage(holder: TimelineElementHolderViewModel, element: TextBased) = ReferencedMessagePill(holder) {
    // Only two lines above the composer, where the space is smaller.
    Text(element.body, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
}
