package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

class LocationRoomMessageTimelineElementView : TimelineElementView<RoomMessageTimelineElementViewModel.Location> {
    override val supports = RoomMessageTimelineElementViewModel.Location::class
    /**
     * Location messages have nothing to load first, so rendering never waits.
     */
    override suspend fun waitFor(element: RoomMessageTimelineElementViewModel.Location) = Unit

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Location
    ) {
        // The preview flag is the only difference from createAsPreview.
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
        // Preview callers must pass a BaseTimelineElementHolderViewModel, since any other holder
        // type fails this cast.
        LocationMessageElement(holder as BaseTimelineElementHolderViewModel, element, preview = true)
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Location
    ) {
        LocationReplyElement(holder, element)
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.Location
    ) {
        // Replies look the same in the timeline and in the send-message area.
        LocationReplyElement(holder, element)
    }
}
