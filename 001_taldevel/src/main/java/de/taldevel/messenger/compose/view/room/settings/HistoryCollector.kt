/*
 * Collects history lists from a flow and copies each one into a Compose state after its elements
 * have been waited on.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.MutableState

import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.messenger.compose.view.util.waitForElementWithTimeout
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Waits until every element of the history is ready before publishing the history.
internal class HistoryCollector(
        private val selector: TimelineElementViewSelector,
        private val elementHistory: MutableState<List<TimelineElementHolderViewModel>>,
) : FlowCollector<List<TimelineElementHolderViewModel>> {
    /**
     * Each wait runs in its own child coroutine on the default dispatcher, so waits for three
     * elements overlap instead of adding up. withContext returns only after all children finish,
     * and a failing child makes emit throw without publishing.
     */
    override suspend fun emit(value: List<TimelineElementHolderViewModel>) {
        withContext(Dispatchers.Default) {
            value.forEach { model ->
                launch { selector.waitForElementWithTimeout(model) }
            }
        }
        // Assigned only after every wait has ended, and the next list is not taken until this emit
        // returns.
        elementHistory.value = value
    }
}
