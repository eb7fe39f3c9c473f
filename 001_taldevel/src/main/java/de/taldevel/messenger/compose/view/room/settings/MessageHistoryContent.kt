/*
 * Wraps a timeline element view model in a lazy-list item lambda that renders the message.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

/**
 * Nothing is drawn when this is called; the returned lambda composes MessageContent only when a
 * lazy list invokes it.
 */
internal fun MessageHistoryContent(
    viewModel: TimelineElementHolderViewModel,
): @Composable LazyItemScope.() -> Unit = {
    MessageContent(viewModel)
}
