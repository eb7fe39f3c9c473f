package de.taldevel.messenger.compose.view.util

import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/** Waits until the element of [holder] is ready to be drawn, at most a few seconds. */
suspend fun TimelineElementViewSelector.waitForElementWithTimeout(holder: BaseTimelineElementHolderViewModel) {
    withTimeoutOrNull(3.seconds) { waitFor(holder.element.filterNotNull().first()) }
}
