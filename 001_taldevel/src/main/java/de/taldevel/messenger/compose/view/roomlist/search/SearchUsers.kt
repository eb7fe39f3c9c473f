/*
 * Looks up the SearchUsersView implementation from DI on each composition and calls its create,
 * passing the view model, the enabled flag (true by default) and the click callback unchanged.
 */
package de.taldevel.messenger.compose.view.roomlist.search

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewRoomViewModel

@Composable
fun SearchUsers(
    createNewRoomViewModel: CreateNewRoomViewModel,
    enabled: Boolean = true,
    onUserClick: (Search.SearchUserElement) -> Unit,
) {
    DI.get<SearchUsersView>()
        .create(createNewRoomViewModel, enabled, onUserClick)
}
