/*
 * Shows a room's timeline in a reversed LazyColumn and keeps it in step with TimelineViewModel
 * through remembered Compose state. observeElements and observeScrollTo fill holders (oldest
 * first) and scrollTo. This composable scrolls on them and passes the visible key range and window
 * focus to viewStateUpdater whenever any of them change. Since the list draws holders reversed,
 * the item for holders[i] sits at lastIndex - i. The file also holds the typing line and the
 * centred badge used for room events.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.isFocused
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementSelector
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import io.github.oshai.kotlinlogging.KotlinLogging
import de.taldevel.messenger.compose.view.common.TypingIndicator as TypingDots

internal val log = KotlinLogging.logger {}

/**
 * The timeline, newest element at the bottom. It shows elements once their views are ready, keeps
 * to the newest one while the user is there, scrolls to what the view model asks for and reports the
 * visible range back.
 */
@Composable
fun ColumnScope.Timeline(timelineViewModel: TimelineViewModel) {
    val selector = get<TimelineElementViewSelector>()
    // oldest first
    val holders = remember { mutableStateOf(listOf<BaseTimelineElementHolderViewModel>()) }
    val scrollTo = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Both observers restart only for another view model, and they write into the states
    // remembered above.
    LaunchedEffect(timelineViewModel) { timelineViewModel.observeElements(selector, holders) }
    LaunchedEffect(timelineViewModel) { timelineViewModel.observeScrollTo(scrollTo) }
    // the list is drawn bottom-up, so index 0 is the newest element
    val visible = remember {
        derivedStateOf {
            // Pairs (oldest visible key, newest visible key): with reverseLayout the last visible
            // item is the topmost and hence the oldest. The value is null while nothing is laid
            // out.
            listState.layoutInfo.visibleItemsInfo.takeIf { it.isNotEmpty() }
                ?.let { it.last().key as String to it.first().key as String }
        }
    }
    val focused = isFocused.current
    // Runs again on any change of the visible range, the elements or window focus, so the view
    // model learns what the user can currently see.
    LaunchedEffect(visible.value, holders.value, focused) {
        viewStateUpdater(visible, timelineViewModel, focused, holders)
    }
    val newest = holders.value.lastOrNull()?.key
    LaunchedEffect(newest) {
        // A new newest element is followed only if the user is within one item of the bottom: a
        // first visible index of 1 still scrolls, while 2 keeps the position.
        if (listState.firstVisibleItemIndex <= 1) listState.animateScrollToItem(0)
    }
    LaunchedEffect(scrollTo.value, holders.value) {
        // The index points into holders (oldest first), so it is flipped for the list: with 10
        // holders, index 2 scrolls to item 9 - 2 = 7. A negative index scrolls nowhere and leaves
        // scrollTo set, so the effect tries again when holders change.
        val index = scrollIndex(holders, scrollTo)
        if (index >= 0) {
            listState.animateScrollToItem(holders.value.lastIndex - index)
            // Clearing the request stops later updates of holders from scrolling back to it.
            scrollTo.value = null
        }
    }
    Box(Modifier.weight(1f).fillMaxWidth()) {
        LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
            // Holder keys double as item keys, which the visible range reads back; an item whose
            // element is still null draws nothing.
            items(holders.value.asReversed(), key = { it.key }) { holder ->
                holder.element.collectAsState().value?.let { TimelineElementSelector(holder, it) }
            }
        }
        // The button appears once the newest item is no longer the first visible one.
        ScrollToEndButton(timelineViewModel, visible = listState.firstVisibleItemIndex > 0)
    }
}

/** Who of the others is typing, under the timeline. */
@Composable
fun TypingIndicator(timelineViewModel: TimelineViewModel) {
    val users = timelineViewModel.usersTyping.collectAsState().value
    if (users.isNotEmpty()) TypingDots(
        get<I18nView>().timelineTyping(users),
        Modifier.padding(horizontal = MaterialTheme.messengerDpConstants.small),
        MaterialTheme.typography.labelMedium,
    )
}

/** A centred badge in the timeline, e.g. for a change of the room. */
@Composable
fun Indicator(background: Color, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(4.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(12.dp), color = background, content = content)
    }
}

@Composable
fun IndicatorText(text: String, textColor: Color) = Text(
    text,
    Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    color = textColor,
    style = MaterialTheme.typography.labelMedium,
    textAlign = TextAlign.Center,
)
