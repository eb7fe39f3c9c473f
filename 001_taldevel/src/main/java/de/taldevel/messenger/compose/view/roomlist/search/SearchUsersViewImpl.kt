/*
 * Draws the new-room view model's user search in a column. Only its userSearch is handed on, with
 * the enabled flag and the click callback passed through unchanged.
 */
package de.taldevel.messenger.compose.view.roomlist.search

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.search.SearchUsersLocally
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewRoomViewModel

class SearchUsersViewImpl : SearchUsersView {
    @Composable
    override fun create(
        createNewRoomViewModel: CreateNewRoomViewModel,
        enabled: Boolean,
        onUserClick: (Search.SearchUserElement) -> Unit,
    ) {
        Column { SearchUsersLocally(createNewRoomViewModel.userSearch, enabled, onUserClick) }
    }
}
