/*
 * Starts collecting the metadata view model's element history into a Compose state, skipping null
 * emissions.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.MutableState

import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.trixnity.messenger.viewmodel.room.settings.TimelineElementMetadataViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

import kotlinx.coroutines.flow.filterNotNull

/**
 * Suspends as long as the flow keeps emitting, so the caller's coroutine scope decides how long
 * the history stays updated.
 */
internal suspend fun historyCollectionEffect(
        viewModel: TimelineElementMetadataViewModel,
        selector: TimelineElementViewSelector,
        elementHistory: MutableState<List<TimelineElementHolderViewModel>>,
) = viewModel.elementHistory.filterNotNull().collect(HistoryCollector(selector, elementHistory))
