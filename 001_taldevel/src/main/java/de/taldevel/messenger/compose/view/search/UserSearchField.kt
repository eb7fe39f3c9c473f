/*
 * Resolves the injected UserSearchFieldView and renders the search input bound to the given
 * handler.
 */
package de.taldevel.messenger.compose.view.search

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.util.UserSearchHandler

@Composable
fun UserSearchField(userSearchHandler: UserSearchHandler) {
    get<UserSearchFieldView>().create(userSearchHandler)
}
