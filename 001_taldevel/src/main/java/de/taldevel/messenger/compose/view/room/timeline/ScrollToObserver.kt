/*
 * Copies each value from the view model's scrollTo flow into Compose state for the UI.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.MutableState

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineViewModel

internal suspend fun TimelineViewModel.observeScrollTo(scrollToState: MutableState<String?>) = scrollTo.collect {
    scrollToState.value = it
}
