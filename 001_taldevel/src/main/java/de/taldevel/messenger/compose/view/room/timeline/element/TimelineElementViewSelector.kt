package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel

import io.github.oshai.kotlinlogging.KotlinLogging

private val log = KotlinLogging.logger {}

@Composable
fun TimelineElementSelector(
    timelineElementHolderViewModel: BaseTimelineElementHolderViewModel,
    element: TimelineElementViewModel<*>
) {
    // Rendering goes to whatever TimelineElementViewSelector `get` returns, so this entry point
    // adds no per-element logic of its own.
    get<TimelineElementViewSelector>().createInTimeline(timelineElementHolderViewModel, element)
}
