/*
 * Renders a room-name state change from the timeline as a tertiary-coloured indicator showing the
 * view model's changeMessage text. The plain timeline entry and the preview draw that indicator
 * directly, while both reply variants wrap it in ReferencedMessagePill with the holder. waitFor
 * lets a caller suspend until that text is available.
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
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.state.NameStateTimelineElementViewModel
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class NameStateTimelineElementView : TimelineElementView<NameStateTimelineElementViewModel> {
    override val supports = NameStateTimelineElementViewModel::class

    override suspend fun waitFor(element: NameStateTimelineElementViewModel) {
        // first() returns at once if changeMessage already holds a non-null value; otherwise it
        // suspends until one arrives, and indefinitely if none ever does.
        element.changeMessage.filterNotNull().first()
    }

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: NameStateTimelineElementViewModel,
    ) {
        StateElement(element)
    }

    @Composable
    override fun createAsPreview(holder: TimelineElementHolderViewModel, element: NameStateTimelineElementViewModel) {
        StateElement(element)
    }

    @Composable
    override fun createReplyInTimeline(holder: TimelineElementHolderViewModel, element: NameStateTimelineElementViewModel) {
        // The holder goes to the pill, while the element supplies only the inner content through
        // the lambda.
        ReferencedMessagePill(holder, {
            StateElement(element)
        })
    }

    @Composable
    override fun createReplyInSendMessage(holder: TimelineElementHolderViewModel, element: NameStateTimelineElementViewModel) {
        ReferencedMessagePill(holder, {
            StateElement(element)
        })
    }

    @Composable
    private fun StateElement(model: NameStateTimelineElementViewModel) {
        // Reading the collected state makes this composable recompose whenever changeMessage
        // changes.
        val changeMessage = model.changeMessage.collectAsState().value

        // While the message is null nothing is drawn, so a reply pill would have no inner content.
        if (changeMessage != null) {
            Indicator(
                background = MaterialTheme.colorScheme.tertiary,
            ) {
                IndicatorText(
                    text = changeMessage,
                    textColor = MaterialTheme.colorScheme.onTertiary
                )
            }
        }
    }
}
