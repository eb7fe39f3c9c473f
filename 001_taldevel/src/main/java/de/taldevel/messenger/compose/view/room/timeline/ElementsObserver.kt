/*
 * Collects the view model's element lists and publishes each list to Compose state, reversed, only
 * after every element that is new since the previous emission has been waited for in parallel on
 * Dispatchers.Default.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.MutableState

import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.messenger.compose.view.util.waitForElementWithTimeout
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun TimelineViewModel.observeElements(
    timelineElementViewSelector: TimelineElementViewSelector,
    timelineElementHolderViewModels: MutableState<List<BaseTimelineElementHolderViewModel>>,
) {
    // Starts empty, so every element of the first emission is waited for.
    var elementsFromLastCollect = emptySet<BaseTimelineElementHolderViewModel>()
    elements.collect { elements ->
        log.trace { "wait for elements to be ready" }
        // only elements that were not part of the previous emission need to be waited for
        withContext(Dispatchers.Default) {
            // withContext returns only once all launched children finish, so the state update
            // below waits for the slowest new element.
            elements.minus(elementsFromLastCollect).forEach { element ->
                launch {
                    timelineElementViewSelector.waitForElementWithTimeout(element)
                }
            }
        }
        log.trace { "finished wait for elements to be ready" }
        elementsFromLastCollect = elements.toSet()
        // For example, [a, b, c] is published as [c, b, a].
        timelineElementHolderViewModels.value = elements.asReversed()
    }
}
