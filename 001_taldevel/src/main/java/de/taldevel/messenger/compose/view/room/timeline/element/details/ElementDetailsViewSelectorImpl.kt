/*
 * Picks the details view for an element by testing each factory in list order against both the
 * element's class and its MIME type. It returns the first factory that accepts both, or null when
 * none does.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.details

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

class ElementDetailsViewSelectorImpl(
    private val factories: List<TimelineElementDetailsView<*>>
) : ElementDetailsViewSelector {
    override fun selectFactory(element: TimelineElementViewModel<*>): TimelineElementDetailsView<TimelineElementViewModel<*>>? {
        val fileBased = element as? RoomMessageTimelineElementViewModel.FileBased
        // Elements that are not FileBased get a null mimeType, so they match only a factory whose
        // supportedMimeTypes contains null. A file message with image/png matches only a factory
        // that lists image/png.
        val mimeType = fileBased?.mimeType

        @Suppress("UNCHECKED_CAST")
        return factories.firstOrNull {
            it.supports.isInstance(element)
                    && mimeType in it.supportedMimeTypes
        } as TimelineElementDetailsView<TimelineElementViewModel<*>>?
    }
}
