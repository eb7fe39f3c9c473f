package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
import kotlin.reflect.KClass

/**
 * Draws the elements of one kind ([supports]): in the timeline, as a preview, and as the message
 * replied to, in the timeline and above the message being written.
 */
interface TimelineElementView<T : TimelineElementViewModel<*>> {
    val supports: KClass<T>

    /** Suspends until [element] has what it needs to be drawn. */
    suspend fun waitFor(element: T)

    @Composable
    fun createInTimeline(holder: BaseTimelineElementHolderViewModel, element: T)

    @Composable
    fun createAsPreview(holder: TimelineElementHolderViewModel, element: T)

    @Composable
    fun createReplyInTimeline(holder: TimelineElementHolderViewModel, element: T)

    @Composable
    fun createReplyInSendMessage(holder: TimelineElementHolderViewModel, element: T)
}
