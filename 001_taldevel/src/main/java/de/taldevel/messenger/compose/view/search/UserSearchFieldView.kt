/*
 * Contract for a composable that draws the search input for a UserSearchHandler.
 */
package de.taldevel.messenger.compose.view.search

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.util.UserSearchHandler

interface UserSearchFieldView {
    @Composable
    fun create(userSearchHandler: UserSearchHandler)
}
