/*
 * Draws both halves of a user search over one UserSearchHandler. The field is bound to the
 * handler's searchTerm. The result list reads foundUsers, error and that same searchTerm, so what
 * is typed in the field decides what the list shows.
 */
package de.taldevel.messenger.compose.view.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.util.UserSearchHandler

class UserSearchFieldViewImpl : UserSearchFieldView {
    @Composable
    override fun create(userSearchHandler: UserSearchHandler) {
        // The state from collectAsTextFieldValueState supplies the shown value and is assigned on
        // every edit. This keeps the field tied to the handler's search term.
        val searchTerm = userSearchHandler.searchTerm.collectAsTextFieldValueState()
        OutlinedTextField(
            searchTerm.value,
            { searchTerm.value = it },
            Modifier.fillMaxWidth().padding(10.dp),
            label = { Text(get<I18nView>().userSearchLabel()) },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            singleLine = true,
        )
    }
}

/** The users found; a click on one counts only while [create]'s enabled is set. */
class UserSearchResultListViewImpl : UserSearchResultListView {
    @Composable
    override fun create(
        userSearchHandler: UserSearchHandler,
        enabled: Boolean,
        userClickReaction: (Search.SearchUserElement) -> Unit,
    ) {
        // All three flows are collected, so a new result, a new term or a new error recomposes the
        // list.
        val users = userSearchHandler.foundUsers.collectAsState().value
        val searchTerm = userSearchHandler.searchTerm.collectAsState().value.text
        Column {
            userSearchHandler.error.collectAsState().value?.let { ErrorView(it) }
            // The not-found text needs a non-blank term and no results. An empty or
            // whitespace-only term, such as "  ", shows no message.
            if (users.isEmpty() && searchTerm.isNotBlank()) Text(get<I18nView>().userSearchNotFound(), Modifier.padding(10.dp))
            // Users are drawn even while enabled is false; only the callback is skipped.
            users.forEach { user -> UserElement(user) { if (enabled) userClickReaction(user) } }
        }
    }
}
