package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.MessageBubble
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.RedactedTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlin.reflect.KClass

/**
 * Renders timeline elements whose content was redacted, in the timeline, as a preview and as a
 * reply pill.
 */
class RedactedTimelineElementView : TimelineElementView<RedactedTimelineElementViewModel> {

    override val supports: KClass<RedactedTimelineElementViewModel> = RedactedTimelineElementViewModel::class

    override suspend fun waitFor(element: RedactedTimelineElementViewModel) {
        // Suspends until the message becomes non-null, so rendering starts only once there is text
        // to show. Only the first non-null value is awaited.
        element.message.filterNotNull().first()
    }

    @Composable
    override fun createInTimeline(holder: BaseTimelineElementHolderViewModel, element: RedactedTimelineElementViewModel) {
        // The timeline and preview variants show the same content and differ only in asPreview.
        MessageBubble(
            holder,
            false,
            asPreview = false,
        ) {
            RedactedMessageElement(element)
        }
    }

    @Composable
    override fun createAsPreview(holder: TimelineElementHolderViewModel, element: RedactedTimelineElementViewModel) {
        MessageBubble(
            holder,
            false,
            asPreview = true,
        ) {
            RedactedMessageElement(element)
        }
    }

    @Composable
    override fun createReplyInTimeline(holder: TimelineElementHolderViewModel, element: RedactedTimelineElementViewModel) {
        // Replies show the redacted content inside a pill instead of a full bubble.
        ReferencedMessagePill(holder, { RedactedMessageElement(element) })
    }

    @Composable
    override fun createReplyInSendMessage(holder: TimelineElementHolderViewModel, element: RedactedTimelineElementViewModel) {
        ReferencedMessagePill(holder, { RedactedMessageElement(element) })
    }
}
