/*
 * Shows a change to a room's history visibility as a tertiary-coloured indicator carrying the view
 * model's change message. It follows the same pattern as the other state element views. The
 * timeline and preview entry points draw StateElement directly, and both reply entry points place
 * it inside a ReferencedMessagePill built from the holder. waitFor suspends until the message is
 * no longer null.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.state

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import de.taldevel.messenger.compose.view.room.timeline.Indicator
import de.taldevel.messenger.compose.view.room.timeline.IndicatorText
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.state.HistoryVisibilityStateTimelineElementViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlin.reflect.KClass

class HistoryVisibilityStateTimelineElementView : TimelineElementView<HistoryVisibilityStateTimelineElementViewModel> {
    /**
     * Names HistoryVisibilityStateTimelineElementViewModel as the view model class this view
     * handles, matching the generic parameter.
     */
    override val supports: KClass<HistoryVisibilityStateTimelineElementViewModel> =
        HistoryVisibilityStateTimelineElementViewModel::class

    override suspend fun waitFor(element: HistoryVisibilityStateTimelineElementViewModel) {
        // Returns once changeMessage first emits a non-null value. The text itself is ignored,
        // because the call only waits until the element can be drawn.
        element.changeMessage.filterNotNull().first()
    }

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: HistoryVisibilityStateTimelineElementViewModel
    ) {
        // The holder is not read, since the indicator depends on the element alone.
        StateElement(element)
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: HistoryVisibilityStateTimelineElementViewModel
    ) {
        StateElement(element)
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: HistoryVisibilityStateTimelineElementViewModel
    ) {
        // For a reply quoted in the timeline, the indicator becomes the content of a pill built
        // from the referencing holder.
        ReferencedMessagePill(holder) {
            StateElement(element)
        }
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: HistoryVisibilityStateTimelineElementViewModel
    ) {
        // The composer's reply preview uses the same pill wrapping as the timeline reply.
        ReferencedMessagePill(holder) {
            StateElement(element)
        }
    }

    @Composable
    private fun StateElement(model: HistoryVisibilityStateTimelineElementViewModel) {
        // The value is read through state, so a later change to the message recomposes this
        // element. While the value is null, the let block is skipped and nothing is drawn.
        model.changeMessage.collectAsState().value
            ?.let { text ->
                Indicator(
                    background = MaterialTheme.colorScheme.tertiary,
                    content = {
                        IndicatorText(text, MaterialTheme.colorScheme.onTertiary)
                    }
                )
            }
    }
}
