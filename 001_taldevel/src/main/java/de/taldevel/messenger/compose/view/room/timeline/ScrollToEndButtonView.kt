package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineViewModel

/**
 * Implementations get the enclosing BoxScope explicitly and must handle visible being false
 * themselves.
 */
interface ScrollToEndButtonView {
    @Composable
    fun create(
        scope: BoxScope,
        timelineViewModel: TimelineViewModel,
        visible: Boolean,
    )
}
