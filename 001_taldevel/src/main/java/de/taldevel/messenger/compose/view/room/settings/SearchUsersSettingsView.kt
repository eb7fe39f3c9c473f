/*
 * Declares the contract for a search-users settings screen, which renders from the potential
 * members view model, an enabled flag and a click callback.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.viewmodel.room.settings.PotentialMembersViewModel

interface SearchUsersSettingsView {
    @Composable
    fun create(
        potentialMembersViewModel: PotentialMembersViewModel,
        isEnabled: Boolean,
        onUserClick: (Search.SearchUserElement) -> Unit,
    )
}
