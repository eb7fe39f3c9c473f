package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.MessageBubble
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.EncryptedWaitTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

/**
 * Renders events still waiting for decryption. All four variants show the same
 * EncryptedMessageWaitElement, so the element is never read.
 */
class EncryptedWaitTimelineElementView : TimelineElementView<EncryptedWaitTimelineElementViewModel> {

    override val supports = EncryptedWaitTimelineElementViewModel::class

    /**
     * Returns at once; the waiting state is shown as it is rather than awaited here.
     */
    override suspend fun waitFor(element: EncryptedWaitTimelineElementViewModel) {
    }

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: EncryptedWaitTimelineElementViewModel
    ) {
        MessageBubble(holder, false, isPreview = false) {
            EncryptedMessageWaitElement()
        }
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: EncryptedWaitTimelineElementViewModel
    ) {
        // Same precondition as in the error view: a holder that is not a
        // BaseTimelineElementHolderViewModel makes this cast throw.
        MessageBubble(holder as BaseTimelineElementHolderViewModel, false, isPreview = true) {
            EncryptedMessageWaitElement()
        }
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: EncryptedWaitTimelineElementViewModel
    ) {
        // Reply contexts use the compact pill, both in the timeline and in the send-message area.
        ReferencedMessagePill(holder, {
            EncryptedMessageWaitElement()
        })
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: EncryptedWaitTimelineElementViewModel
    ) {
        ReferencedMessagePill(holder, {
            EncryptedMessageWaitElement()
        })
    }
}
