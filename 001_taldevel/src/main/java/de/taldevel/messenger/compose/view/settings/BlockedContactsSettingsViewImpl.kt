/*
 * Shows the blocked contacts in a scrolling column under a header. Any error comes first, then a
 * placeholder when the list is empty, then one IgnoredUserListElement per contact. Each element
 * gets the view model, so it can act on that contact.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.settings.BlockedContactsSettingsViewModel

class BlockedContactsSettingsViewImpl : BlockedContactsSettingsView {
    @Composable
    override fun create(viewModel: BlockedContactsSettingsViewModel) {
        val i18n = get<I18nView>()
        val small = MaterialTheme.messengerDpConstants.small
        val contacts = viewModel.blockedContacts.collectAsState().value
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Header(onBack = viewModel::close, title = i18n.settingsBlockedContacts())
            // The error and the empty-list text do not exclude each other; both can show at once.
            viewModel.error.collectAsState().value?.let { ErrorView(it, Modifier.padding(horizontal = small * 2)) }
            if (contacts.isEmpty()) Text(i18n.blockedContactsNone(), Modifier.padding(small * 2))
            // The view model and i18n are passed to every element, so the actions run through this
            // same view model.
            contacts.forEach { IgnoredUserListElement(it, i18n, viewModel) }
        }
    }
}
