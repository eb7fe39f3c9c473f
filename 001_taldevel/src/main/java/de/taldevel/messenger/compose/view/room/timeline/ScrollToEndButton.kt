/*
 * Places the scroll-to-end button inside a Box by looking up the ScrollToEndButtonView
 * implementation with get and passing along this BoxScope.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineViewModel

@Composable
fun BoxScope.ScrollToEndButton(
    timelineViewModel: TimelineViewModel,
    visible: Boolean,
) {
    get<ScrollToEndButtonView>().create(this, timelineViewModel, visible)
}
