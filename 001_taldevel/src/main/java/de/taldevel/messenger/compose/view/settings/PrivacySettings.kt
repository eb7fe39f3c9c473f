/*
 * Shows two privacy switches, one for read receipts and one for typing notifications.
 * PrivacySettings resolves a PrivacySettingsView through get, and the implementation puts a header
 * whose back action is viewModel.close above PrivacySettingsContent. Each switch is a Setting row
 * that reads a state flow of the view model and writes through the matching setter. The row
 * therefore shows a new value only after the view model's flow emits it.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.settings.PrivacySettingsViewModel

@Composable
fun PrivacySettings(viewModel: PrivacySettingsViewModel) = get<PrivacySettingsView>().create(viewModel)

interface PrivacySettingsView {
    @Composable
    fun create(viewModel: PrivacySettingsViewModel)
}

class PrivacySettingsViewImpl : PrivacySettingsView {
    @Composable
    override fun create(viewModel: PrivacySettingsViewModel) {
        Column {
            Header(onBack = viewModel::close, title = get<I18nView>().settingsPrivacy())
            PrivacySettingsContent(viewModel)
        }
    }
}

/** The privacy switches, without the header (also a step of the account-setup wizard). */
@Composable
fun PrivacySettingsContent(viewModel: PrivacySettingsViewModel) {
    val i18n = get<I18nView>()
    // There is only horizontal padding here. The vertical spacing comes from each Setting row's
    // own padding.
    Column(Modifier.padding(horizontal = MaterialTheme.messengerDpConstants.small * 2)) {
        // The toggleState passed in is the collected flow value, not a local state. A setter that
        // rejects the change leaves the switch where it was.
        Setting(
            i18n.privacySettingsReadReceipts(), i18n.privacySettingsReadReceiptsExplanation(),
            viewModel.sendReadReceipts.collectAsState().value, onToggle = viewModel::setSendReadReceipts,
        )
        Setting(
            i18n.privacySettingsTypingNotifications(), i18n.privacySettingsTypingNotificationsExplanation(),
            viewModel.sendTypingNotifications.collectAsState().value, onToggle = viewModel::setSendTypingNotifications,
        )
    }
}
