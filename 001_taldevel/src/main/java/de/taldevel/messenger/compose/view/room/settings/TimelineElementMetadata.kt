/*
 * Builds the Compose pieces of a metadata screen for one timeline element. The entry point fetches
 * a view from DI and hands it the view model and back-navigation flags. The readers-and-reactions
 * section combines who read the element with who reacted, and shows each person as a clickable row
 * that opens their profile. The history section either shows the current content under its date
 * header or, once the switch is on, lists every version with a header only where the date changes.
 * All data comes from state flows collected during composition, so rows update as the view model
 * emits.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.VerticalScrollbar
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.MiddleSpacer
import de.taldevel.messenger.compose.view.common.SmallSpacer
import de.taldevel.messenger.compose.view.common.TooltipText
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.DateStickyHeader
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.trixnity.messenger.viewmodel.UserInfoElement
import de.taldevel.trixnity.messenger.viewmodel.room.settings.TimelineElementMetadataViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.util.EventReactions

import net.alvetra.trixnity.core.model.UserId

@Composable
fun TimelineElementMetadata(viewModel: TimelineElementMetadataViewModel, closeOnBack: Boolean, isBackStacked: Boolean) {
    val di = DI.current
    // Without keys, remember resolves the view from DI once for this call site and reuses it on
    // every recomposition.
    val view = remember { di.get<TimelineElementMetadataView>() }
    view.create(viewModel, closeOnBack, isBackStacked)
}

@Composable
fun ColumnScope.SubHeading(heading: String) {
    MiddleSpacer()
    Text(heading, style = MaterialTheme.typography.titleMedium)
    SmallSpacer()
}

@Composable
fun ColumnScope.ReadersAndReactions(
    element: TimelineElementHolderViewModel,
    viewModel: TimelineElementMetadataViewModel
) {
    val di = DI.current
    val view = remember { di.get<I18nView>() }
    // A null reactions value becomes an empty reaction set, so the merge below still lists plain
    // readers.
    val reactions = element.reactions.collectAsState().value ?: EventReactions(mapOf())
    val readers = element.readers.collectAsState().value
    val listState = rememberLazyListState()

    // Nothing is rendered while the readers are still null, not even the "none" text.
    if (readers != null) {
        // every reader gets an entry without reactions; users who reacted replace their entry
        val readersAndReactionsItems = remember(readers, reactions) {
            // associateBy keeps only the last reader when a user id repeats, and each reader
            // starts with no reactions.
            val readersAndReactions: Map<UserId, EventReactions.ByUserInfo> =
                readers.associateBy { it.userId }.mapValues { EventReactions.ByUserInfo(emptyMap(), it.value, false) }
            // Reaction entries replace reader entries with the same key, and users who reacted
            // without reading are added. For example, readers A and B with reactions from B and C
            // give A with none, B with its reactions, and C with its reactions.
            readersAndReactions.plus(reactions.byUser).values.toList()
        }.sortedByDescending { it.reactions.size }

        // The height is capped so that a long list scrolls inside the section and does not push
        // the rest of the screen down.
        Column(modifier = Modifier.heightIn(min = 100.dp, max = 500.dp)) {
            if (readersAndReactionsItems.isNotEmpty()) {
                Text(view.timelineElementMetadataReadersAndReactions(), style = MaterialTheme.typography.titleMedium)
                SmallSpacer()
                Box {
                    LazyColumn(state = listState) {
                        items(readersAndReactionsItems) { item ->
                            UserInfo(item.userInfo, item.reactions.keys) { viewModel.openUserProfile(it) }
                        }
                    }
                    // The scrollbar is only drawn when there are more than six rows.
                    if (readersAndReactionsItems.size > 6) {
                        VerticalScrollbar(
                            Modifier.align(Alignment.CenterEnd),
                            listState,
                            false
                        )
                    }
                }
            } else {
                // This runs only when readers is non-null and both readers and reactions are
                // empty.
                Text(view.timelineElementMetadataReadersAndReactionsNone(), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
internal fun UserInfo(element: UserInfoElement, reactions: Set<String> = setOf(), onOpenUserProfile: (UserId) -> Unit) {
    // If the user has no image flow, the byte array is null and Avatar gets only the initials.
    val imageByteArray = element.image?.collectAsState()?.value
    val di = DI.current
    val view = remember { di.get<I18nView>() }
    // For example, reactions {"a", "b"} become "a b". An empty set gives an empty string, which
    // hides the reactions line and the tooltip's reactions part.
    val compiledReactions = reactions.joinToString(separator = " ")
    val hasReactions = compiledReactions.isNotEmpty()
    // The tooltip always shows the name and full user id, with the reactions on a second line when
    // there are any.
    val tooltip = buildString {
        append(element.name + ": " + element.userId.full)
        if (hasReactions) {
            append('\n')
            append(view.timelineElementMetadataUserInfoTooltipReactions(compiledReactions))
        }
    }
    Tooltip(
        tooltip = { TooltipText(tooltip) },
    ) {
        // The whole row is the click target and reports this row's user id to the caller.
        Row(modifier = Modifier.fillMaxWidth().clickable { onOpenUserProfile(element.userId) }.buttonPointerModifier()) {
            Box(modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 4.dp).align(Alignment.CenterVertically)) {
                Avatar(image = imageByteArray, initials = element.initials)
            }
            Column(modifier = Modifier.align(Alignment.CenterVertically).padding(start = 8.dp)) {
                Text(
                    text = element.name,
                    style = MaterialTheme.typography.labelLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.paddingFromBaseline(top = 0.dp)
                )
                if (hasReactions) {
                    Text(
                        compiledReactions,
                        style = MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.paddingFromBaseline(top = 0.dp)
                    )
                }
            }
        }
    }
}

@Composable
internal fun ColumnScope.MessageContentHistorySwitch(
    model: TimelineElementHolderViewModel,
    list: List<TimelineElementHolderViewModel>
) {
    val di = DI.current
    val view = remember { di.get<I18nView>() }
    // The toggle lives only in this composition and starts off each time the section enters the
    // screen.
    var historySwitch by remember { mutableStateOf(false) }

    // The switch appears only when there is more than one version. With a single version the
    // toggle cannot be turned on, so the current content is always shown.
    if (list.size > 1) {
        Row(
            modifier = Modifier
                .clickable { historySwitch = !historySwitch }
                .buttonPointerModifier(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(view.timelineElementMetadataHistory(), style = MaterialTheme.typography.titleSmall)
            // The weighted spacer takes the free width, which pushes the switch to the row's end.
            Spacer(Modifier.size(5.dp).weight(1f))
            Switch(
                checked = historySwitch,
                onCheckedChange = { historySwitch = it },
                modifier = Modifier
                    .buttonPointerModifier()
            )
        }
    }
    Column(modifier = Modifier.heightIn(min = 50.dp, max = 500.dp)) {
        if (historySwitch) {
            MessageHistory(list)
        } else {
            // This scroll state is created inside the branch, so the content's scroll position is
            // lost when the history is toggled on and off.
            val scrollStateContent = rememberScrollState()
            Box {
                Column(
                    modifier = Modifier.verticalScroll(scrollStateContent).padding(end = 10.dp)
                ) {
                    DateStickyHeader(model.formattedDate)
                    Spacer(Modifier.height(8.dp))
                    MessageContent(model)
                }
                VerticalScrollbar(modifier = Modifier.align(Alignment.CenterEnd), scrollState = scrollStateContent)
            }
        }
    }
}

@Composable
internal fun MessageContent(
    model: TimelineElementHolderViewModel,
) {
    // Until the element flow yields a value, the column stays empty.
    val element by model.element.collectAsState()
    val di = DI.current
    val view = remember { di.get<TimelineElementViewSelector>() }
    Column {
        element?.let { element ->
            view.createAsPreview(model, element)
        }
    }
}

@Composable
private fun MessageHistory(list: List<TimelineElementHolderViewModel>) {
    val listState = rememberLazyListState()
    if (list.isNotEmpty()) {
        // a date header is only shown where the date changes; empty elements never get one
        val items by derivedStateOf {
            // lastDate holds the date of the most recent header. For example, dates D1, D1, D2
            // give a header on the first and third entries only.
            var lastDate: String? = null
            list
                .map {
                    if (lastDate == it.formattedDate) {
                        Pair<String?, TimelineElementHolderViewModel>(null, it)
                    } else if (it.element.value is TimelineElementViewModel.Empty) {
                        Pair(null, it)
                    } else {
                        // Inside also, it is the new pair, so lastDate takes the date just emitted
                        // as a header.
                        Pair(it.formattedDate, it).also { lastDate = it.first }
                    }
                }
        }
        Box {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(end = 10.dp),
                state = listState
            ) {
                items.forEach { (date, it) ->
                    if (date != null) {
                        // The header key joins the date with the element key, so it stays distinct
                        // from the element's own item key below.
                        item(key = "date-$date-${it.key}") {
                            DateStickyHeader(date)
                        }
                    }
                    // Element keys serve as lazy list keys, and a lazy list rejects a key that
                    // appears twice.
                    item(key = it.key) {
                        MessageContent(it)
                    }
                }
            }

            // Unlike the readers list, the history always shows a scrollbar, whatever the number
            // of entries.
            VerticalScrollbar(
                Modifier.align(Alignment.CenterEnd),
                listState,
                false
            )
        }
    }
}
