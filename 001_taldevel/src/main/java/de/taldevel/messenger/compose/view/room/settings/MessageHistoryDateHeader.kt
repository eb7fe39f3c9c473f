/*
 * Builds a lazy-list item lambda for a date header in the message history: the sticky date label,
 * then an 8 dp gap.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.room.timeline.DateStickyHeader

/**
 * The spacer sits inside the same item as the header, so the gap stays attached to the label when
 * the list scrolls.
 */
internal fun MessageHistoryDateHeader(
    date: String,
): @Composable LazyItemScope.() -> Unit = {
    DateStickyHeader(date)
    Spacer(Modifier.height(8.dp))
}
