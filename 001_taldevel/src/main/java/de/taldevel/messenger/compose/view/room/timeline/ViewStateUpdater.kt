/*
 * Builds a timeline ViewState from the visible id pair, the focus flag and both ends of the
 * element list, then writes it to the view model; nothing happens while no visible pair is known.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel

internal suspend fun viewStateUpdater(
    visible: State<Pair<String, String>?>,
    timelineViewModel: TimelineViewModel,
    isFocused: Boolean,
    timelineElementHolderViewModels: MutableState<List<BaseTimelineElementHolderViewModel>>,
) {
    val visibleElements = visible.value
    if (visibleElements != null) {
        // last() and first() throw on an empty list, so the list must hold at least one element
        // whenever a visible pair is present.
        val newState = TimelineViewModel.ViewState(
            firstVisibleElementId = visibleElements.first,
            lastVisibleElementId = visibleElements.second,
            newestElementId = timelineElementHolderViewModels.value.last().key,
            oldestElementId = timelineElementHolderViewModels.value.first().key,
            hasFocus = isFocused,
        )

        log.debug { "viewState: $newState" }
        timelineViewModel.viewState.value = newState

    }
}
