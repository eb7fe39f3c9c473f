/*
 * Shows an encryption state change in the room timeline as an indicator in the theme's tertiary
 * colour, with the view model's change message as its text. All four rendering entry points
 * (timeline, preview, reply in the timeline, reply in the message composer) draw the same private
 * StateElement. The two reply variants wrap it in ReferencedMessagePill, which takes the holder.
 * waitFor lets a caller suspend until there is text to show.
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
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.state.EncryptionStateTimelineElementViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlin.reflect.KClass

class EncryptionStateTimelineElementView : TimelineElementView<EncryptionStateTimelineElementViewModel> {
    /**
     * Names EncryptionStateTimelineElementViewModel as the view model class this view accepts, the
     * same type as its generic parameter.
     */
    override val supports: KClass<EncryptionStateTimelineElementViewModel> = EncryptionStateTimelineElementViewModel::class

    override suspend fun waitFor(element: EncryptionStateTimelineElementViewModel) {
        // Suspends until changeMessage first holds a non-null text, then returns and discards the
        // value. Until that point StateElement would draw nothing.
        element.changeMessage.filterNotNull().first()
    }

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: EncryptionStateTimelineElementViewModel
    ) {
        // The holder goes unused here. Only the reply variants hand it on to
        // ReferencedMessagePill.
        StateElement(element)
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: EncryptionStateTimelineElementViewModel
    ) {
        StateElement(element)
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: EncryptionStateTimelineElementViewModel
    ) {
        // The pill is built from the holder, and the state indicator is placed inside it as the
        // pill's content.
        ReferencedMessagePill(holder) {
            StateElement(element)
        }
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: EncryptionStateTimelineElementViewModel
    ) {
        ReferencedMessagePill(holder) {
            StateElement(element)
        }
    }

    @Composable
    private fun StateElement(model: EncryptionStateTimelineElementViewModel) {
        // collectAsState without an initial value reads the state flow's current value and
        // recomposes whenever a new value is set.
        val text = model.changeMessage.collectAsState().value
        // While the message is null nothing is emitted, so the element takes up no space in the
        // timeline.
        text?.let {
            Indicator(
                background = MaterialTheme.colorScheme.tertiary,
                content = {
                    IndicatorText(text, MaterialTheme.colorScheme.onTertiary)
                }
            )
        }
    }
}
