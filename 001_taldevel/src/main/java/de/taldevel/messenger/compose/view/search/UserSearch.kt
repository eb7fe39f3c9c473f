package de.taldevel.messenger.compose.view.search

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.util.UserSearchHandler

/**
 * Search for users with [searchHandler] and display them.
 */
@Composable
fun ColumnScope.SearchUsersLocally(
    searchHandler: UserSearchHandler,
    enabled: Boolean = true,
    onUserClick: (Search.SearchUserElement) -> Unit,
) {
    // The field and the result list receive the same handler, so both act on one search.
    UserSearchField(userSearchHandler = searchHandler)
    // enabled is passed through unchanged and is true when callers omit it.
    UserSearchResultList(
        userSearchHandler = searchHandler,
        enabled = enabled,
        userClickReaction = onUserClick,
    )
}
