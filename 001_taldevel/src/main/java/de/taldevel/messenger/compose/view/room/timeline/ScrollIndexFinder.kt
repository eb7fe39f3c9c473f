/*
 * Maps the requested scroll-target key to a position in the current timeline list.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.MutableState

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel

/**
 * Yields -1 when no key matches, for example on an empty list.
 */
internal fun scrollIndex(
    timelineElementHolderViewModels: MutableState<List<BaseTimelineElementHolderViewModel>>,
    scrollToState: MutableState<String?>,
): Int =
    timelineElementHolderViewModels.value.indexOfFirst { viewModel ->
        viewModel.key == scrollToState.value
    }
