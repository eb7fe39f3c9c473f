package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

class VerificationRequestRoomMessageTimelineElementView :
    TimelineElementView<RoomMessageTimelineElementViewModel.VerificationRequest> {
    override val supports = RoomMessageTimelineElementViewModel.VerificationRequest::class

    /**
     * Nothing to wait for, so this returns at once.
     */
    override suspend fun waitFor(element: RoomMessageTimelineElementViewModel.VerificationRequest) {}

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.VerificationRequest
    ) {
        UserVerification(holder, element)
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.VerificationRequest
    ) {
        // The cast throws ClassCastException unless the preview holder is a
        // BaseTimelineElementHolderViewModel, which UserVerification needs.
        UserVerification(holder as BaseTimelineElementHolderViewModel, element)
    }

    /**
     * Replies to a verification request render nothing, both in the timeline and in the
     * send-message box.
     */
    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.VerificationRequest
    ) {
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.VerificationRequest
    ) {
    }
}
