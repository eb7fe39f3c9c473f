/*
 * Composable entry point that looks up the registered ReadMarkerView from DI and hands it the
 * rendering of one timeline element's read marker.
 */
package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel

@Composable
fun ReadMarker(
    timelineElementHolderViewModel: BaseTimelineElementHolderViewModel,
) {
    val readMarkerView = DI.get<ReadMarkerView>()
    readMarkerView.create(timelineElementHolderViewModel)
}
