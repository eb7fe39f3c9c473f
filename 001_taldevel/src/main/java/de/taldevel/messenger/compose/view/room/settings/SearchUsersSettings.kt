/*
 * Composable entry point that fetches the SearchUsersSettingsView implementation from DI and hands
 * all rendering to it.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.viewmodel.room.settings.PotentialMembersViewModel

@Composable
fun SearchUsersSettings(
    potentialMembersViewModel: PotentialMembersViewModel,
    isEnabled: Boolean = true,
    onUserClick: (Search.SearchUserElement) -> Unit,
) {
    // The interface method has no default for isEnabled, so this wrapper supplies true when
    // callers omit it.
    DI.get<SearchUsersSettingsView>().create(potentialMembersViewModel, isEnabled, onUserClick)
}
