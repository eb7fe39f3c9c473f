/*
 * Renders the group search screen: a search field bound to the view model's search term, a results
 * area, and one clickable row per found group. SearchGroupResults reads the found groups, progress
 * flag and error from the view model's state flows. While a search runs, the list is hidden and a
 * progress bar may appear. Once idle, it shows either a not-found message or a scrollable list.
 * Clicking a row either enters the group through the view model or, for groups whose join rule is
 * knock, stores that group in a MutableState the caller shares so a knock modal can open.
 */
package de.taldevel.messenger.compose.view.roomlist.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.VerticalScrollbar
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.TooltipText
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.isKnock
import de.taldevel.trixnity.messenger.viewmodel.roomlist.SearchGroupViewModel
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

@Composable
fun SearchGroup(
    searchGroupViewModel: SearchGroupViewModel,
) {
    val searchGroupView = get<SearchGroupView>()
    // All rendering is delegated to the SearchGroupView resolved through get, so this composable
    // adds no layout of its own.
    searchGroupView.create(searchGroupViewModel)
}

@Composable
fun SearchGroupSearchBar(searchGroupViewModel: SearchGroupViewModel) {
    // The field reads and writes this state's value directly, so each keystroke is assigned back
    // to it in the onValueChange lambda below.
    val searchTerm = searchGroupViewModel.searchTerm.collectAsTextFieldValueState()
    val i18n = get<I18nView>()
    OutlinedTextField(
        searchTerm.value,
        { searchTerm.value = it },
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        label = {
            Text(i18n.searchGroupSearch())
        },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search)
    )
}

/**
 * knockGroupModalShownFor belongs to the caller; this tree only writes to it, setting it to a
 * group when a knock-only result is clicked.
 */
@Composable
fun SearchGroupResults(
    searchGroupViewModel: SearchGroupViewModel,
    knockGroupModalShownFor: MutableState<SearchGroupViewModel.SearchGroup?>,
) {
    val foundGroups = searchGroupViewModel.foundGroups.collectAsState().value
    val groupSearchInProgress = searchGroupViewModel.groupSearchInProgress.collectAsState().value
    val error = searchGroupViewModel.error.collectAsState()
    val listState = rememberLazyListState()
    var showLoadingBar by remember { mutableStateOf(false) }
    val i18n = get<I18nView>()
    // show the loading bar only if the search takes a moment
    LaunchedEffect(groupSearchInProgress) {
        // The effect restarts whenever groupSearchInProgress changes, which cancels any pending
        // delay. If a search starts at 0 ms and ends at 80 ms, the true run is cancelled before it
        // assigns, so the bar never flashes. When progress turns false, the flag also drops 120 ms
        // later, but the bar is already hidden by the branch below.
        delay(120.milliseconds)
        showLoadingBar = groupSearchInProgress
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // The error is drawn above the results whether or not a search is running.
        error.value?.let { error ->
            ErrorView(error)
        }
        // While a search runs, the previous results are not shown; the bar appears only once
        // showLoadingBar has caught up.
        if (groupSearchInProgress.not()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (foundGroups.isEmpty()) {
                    Text(i18n.searchGroupNotFound())
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        listState
                    ) {
                        items(
                            foundGroups,
                            key = { it.roomId.full }
                        ) {
                            SearchGroupResult(
                                it,
                                searchGroupViewModel,
                                knockGroupModalShownFor,
                            )
                        }
                    }
                    // The scrollbar shares listState with the list, so it follows the list's
                    // scroll position and overlays its right edge.
                    VerticalScrollbar(Modifier.align(Alignment.CenterEnd), listState)
                }
            }
        } else if (showLoadingBar) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun SearchGroupResult(
    group: SearchGroupViewModel.SearchGroup,
    searchGroupViewModel: SearchGroupViewModel,
    knockGroupModalShownFor: MutableState<SearchGroupViewModel.SearchGroup?>,
) {
    // The avatar image comes from its own state flow, so each row recomposes when its image
    // changes, independently of the list.
    val image = group.image.collectAsState().value
    Tooltip({ TooltipText(group.groupName) }) {
        Row(
            Modifier.clickable {
                // Knock-only groups cannot be entered directly, so they hand the group to the
                // caller's modal state instead of calling enterGroup.
                if (group.joinRule.isKnock()) knockGroupModalShownFor.value = group
                else searchGroupViewModel.enterGroup(group.roomId)
            }.buttonPointerModifier().padding(bottom = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(image, group.initials)
            Spacer(Modifier.size(10.dp))
            Column {
                Text(
                    group.groupName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                // A topic is optional; when present, it is cut to two lines under the single-line
                // name.
                group.topic?.also { topic ->
                    Text(
                        topic,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
