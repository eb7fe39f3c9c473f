/*
 * Declares the single composable create that UserSearchResultList delegates to, which takes the
 * search handler, an enabled flag and a per-user click callback.
 */
package de.taldevel.messenger.compose.view.search

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.util.UserSearchHandler

interface UserSearchResultListView {
    @Composable
    fun create(
        userSearchHandler: UserSearchHandler,
        enabled: Boolean,
        userClickReaction: (Search.SearchUserElement) -> Unit
    )
}
