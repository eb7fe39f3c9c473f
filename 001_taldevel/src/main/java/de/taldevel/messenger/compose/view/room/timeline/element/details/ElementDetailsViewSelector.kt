/*
 * Narrows the generic factory selector to detail views, so the remembered factory comes back
 * already typed as a details view. The override only delegates to the inherited memoizing default.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.details

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewFactorySelector
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel

interface ElementDetailsViewSelector : TimelineElementViewFactorySelector<TimelineElementDetailsView<TimelineElementViewModel<*>>> {
    @Composable
    override fun rememberFactory(element: TimelineElementViewModel<*>): TimelineElementDetailsView<TimelineElementViewModel<*>>? =
        super.rememberFactory(element)
}
