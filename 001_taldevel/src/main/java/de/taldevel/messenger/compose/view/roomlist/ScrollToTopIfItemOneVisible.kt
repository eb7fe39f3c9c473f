package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls to the top if the item with index 1 is visible.
 */
internal suspend fun scrollToTopIfItemOneVisible(roomListState: LazyListState) {
    // Scrolls only when already near the top; a list scrolled further down keeps its position.
    if (roomListState.layoutInfo.visibleItemsInfo.any { it.index == 1 })
        roomListState.animateScrollToItem(0)
}
