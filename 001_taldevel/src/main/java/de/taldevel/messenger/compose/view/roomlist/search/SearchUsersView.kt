/*
 * Contract for the user-search view: an implementation renders search for a CreateNewRoomViewModel
 * and reports the chosen user through onUserClick, with enabled supplied by the caller.
 */
package de.taldevel.messenger.compose.view.roomlist.search

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewRoomViewModel

interface SearchUsersView {
    @Composable
    fun create(
        createNewRoomViewModel: CreateNewRoomViewModel,
        enabled: Boolean,
        onUserClick: (Search.SearchUserElement) -> Unit,
    )
}
