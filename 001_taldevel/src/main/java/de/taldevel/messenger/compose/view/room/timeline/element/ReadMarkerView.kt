/*
 * Contract for rendering a timeline element's read marker; ReadMarker resolves an implementation
 * through DI and calls create.
 */
package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel

interface ReadMarkerView {
    @Composable
    fun create(
        timelineElementHolderViewModel: BaseTimelineElementHolderViewModel,
    )
}
