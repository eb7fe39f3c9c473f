/*
 * Room-list header banners that slide in and out above the list. Banner is the shared shell: it
 * animates a full-width coloured Box and makes it clickable only when a handler is given. The
 * three specific banners each collect state flows from RoomListViewModel as Compose state, so a
 * new emission recomposes them and changes their visibility or text. SyncErrorBanner and
 * NotVerifiedBanner only read state, apart from the verify click. SearchRoomsBanner also writes
 * the typed term back to the view model and requests focus for its field once it is shown.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.common.thenNullable
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

@Composable
fun Banner(
    visible: Boolean,
    background: Color = MaterialTheme.colorScheme.surface,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // The interaction source is remembered so the same instance reaches clickable on every
    // recomposition. Passing indication = null to clickable means no ripple is drawn on press.
    val interactionSource = remember { MutableInteractionSource() }
    // The content expands vertically when visible turns true and shrinks vertically when it turns
    // false, rather than appearing or vanishing at once.
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(background)
                .thenNullable(
                    if (onClick != null) {
                        // This modifier is built only when onClick is non-null; otherwise null
                        // goes to thenNullable, and the Box gets neither the pointer modifier nor
                        // click handling.
                        Modifier.buttonPointerModifier()
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { onClick() }
                            )
                    } else null
                ),
            content = content,
        )
    }
}

@Composable
fun SyncErrorBanner(roomListViewModel: RoomListViewModel) {
    val i18n = get<I18nView>()
    // Reading .value here ties this composable to the flow, so each new sync state recomposes the
    // banner.
    val syncStates = roomListViewModel.syncStates.collectAsState().value

    // The banner shows as soon as at least one entry is in failedFor, so a single failing account
    // is enough.
    Banner(
        visible = syncStates.failedFor.isNotEmpty(),
        background = MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(
            modifier = Modifier.padding(24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.CloudOff,
                contentDescription = i18n.roomListSyncErrorNoConnection(),
            )
            Spacer(Modifier.size(12.dp))
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // When failedForAll is true, a generic no-internet message is shown; otherwise the
                // failing accounts are named in the message through joinFailedToString.
                if (syncStates.failedForAll) {
                    Text(
                        i18n.roomListSyncErrorNoInternet(),
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    Text(
                        i18n.roomListSyncErrorAccounts(
                            syncStates.joinFailedToString()
                        ),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // This second line appears in both cases, below whichever headline was chosen.
                Text(i18n.roomListSyncErrorSendMessages(), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
fun NotVerifiedBanner(roomListViewModel: RoomListViewModel) {
    val i18n = get<I18nView>()
    // Only the first unverified account is used. For example, with two unverified accounts the
    // banner names and verifies the first one only.
    val firstUserNotVerified = roomListViewModel.unverifiedAccounts.collectAsState().value.firstOrNull()

    // The click lambda captures the account read in this composition. The ?.let keeps it from
    // calling verifyAccount when no account is captured.
    Banner(
        visible = firstUserNotVerified != null,
        background = MaterialTheme.colorScheme.errorContainer,
        onClick = { firstUserNotVerified?.let { roomListViewModel.verifyAccount(it) } },
    ) {
        Row(
            modifier = Modifier.padding(24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = i18n.roomListAccountNotVerifiedIcon(),
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
            Spacer(Modifier.size(12.dp))
            Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                // The text is emitted only while an account is present, since the captured value
                // is nullable.
                firstUserNotVerified?.let { userId ->
                    Text(
                        i18n.roomListAccountNotVerifiedMessage(userId.full),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}


@Composable
fun SearchRoomsBanner(roomListViewModel: RoomListViewModel) {
    val i18n = get<I18nView>()
    val showSearch = roomListViewModel.showSearch.collectAsState().value
    // Assignments to searchTerm, as in onValueChange below, go through the delegate returned by
    // collectAsTextFieldValueState.
    var searchTerm by roomListViewModel.searchTerm.collectAsTextFieldValueState()
    // The requester is remembered so the instance attached to the TextField is the same one used
    // by the LaunchedEffect below.
    val focusRequester = remember { FocusRequester() }

    // Passing onClick = null keeps the banner itself from reacting to taps, so taps go to the text
    // field.
    Banner(
        visible = showSearch,
        background = MaterialTheme.colorScheme.surface,
        onClick = null,
    ) {
        Surface(tonalElevation = 8.dp) {
            // Pressing the keyboard's Done action calls toggleSearch instead of submitting
            // anything; the term is already written on every change.
            TextField(
                modifier = Modifier.padding(horizontal = 16.dp).focusRequester(focusRequester).fillMaxWidth(),
                value = searchTerm,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { roomListViewModel.toggleSearch() }),
                onValueChange = { searchTerm = it },
                label = { Text(i18n.roomListFetchByName()) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = i18n.roomListSearchFilter()) },
            )
        }
    }

    // focus the search field whenever the banner is shown
    LaunchedEffect(showSearch) {
        // The effect is keyed on showSearch, so it restarts on every change; only the true case
        // requests focus, and hiding the banner does nothing here.
        if (showSearch) {
            focusRequester.requestFocus()
        }
    }
}
