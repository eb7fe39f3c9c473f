/*
 * Renders Notice room messages by passing each display case to shared text-based helpers instead
 * of drawing anything itself. Its own logic is only the choice of helper and flags for the
 * timeline, preview and two reply cases, and its waitFor has nothing to load.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel
import kotlin.reflect.KClass

class NoticeRoomMessageTimelineElementView : TimelineElementView<RoomMessageTimelineElementViewModel.TextBased.Notice> {
    /**
     * Declares the element subtype this view accepts, and every create method below is typed to
     * the same Notice class.
     */
    override val supports: KClass<RoomMessageTimelineElementViewModel.TextBased.Notice> =
        RoomMessageTimelineElementViewModel.TextBased.Notice::class

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.TextBased.Notice
    ) {
        // The third argument is false here, while createAsPreview passes isPreview = true by name
        // to the same helper.
        TextBasedRoomMessageTimelineElementView(holder, element, false)
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.TextBased.Notice
    ) {
        TextReplyInTimeline(holder, element)
    }

    /**
     * The empty body returns at once without suspending, so nothing is awaited before a notice is
     * shown.
     */
    override suspend fun waitFor(element: RoomMessageTimelineElementViewModel.TextBased.Notice) {
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.TextBased.Notice
    ) {
        TextBasedRoomMessageTimelineElementView(
            holder = holder,
            element = element,
            isPreview = true,
        )
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.TextBased.Notice
    ) {
        TextReplyInSendMessage(holder, element)
    }
}
