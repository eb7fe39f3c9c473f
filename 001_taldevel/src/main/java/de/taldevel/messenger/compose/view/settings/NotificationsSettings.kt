/*
 * Shows notification switches for every account. NotificationsSettings resolves a
 * NotificationsSettingsView through get and calls its create, and NotificationsSettingsViewImpl
 * puts a header above NotificationsSettingsContent inside one scrolling column. The content walks
 * viewModel.accounts, collects each account's settings map as state and turns every
 * NotificationSetting entry into an OptionSettingOption whose toggle calls account.set. The ALL
 * entry gates the others: while it is off, the other entries are disabled, and the same flag is
 * passed to PlatformNotificationSettings.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.material3.MaterialTheme
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.settings.NotificationSetting
import de.taldevel.trixnity.messenger.viewmodel.settings.NotificationSettingsAllAccountsViewModel

@Composable
fun NotificationsSettings(viewModel: NotificationSettingsAllAccountsViewModel) =
    get<NotificationsSettingsView>().create(viewModel)

/** The settings of every account, without the header (also a step of the account-setup wizard). */
@Composable
fun NotificationsSettingsContent(viewModel: NotificationSettingsAllAccountsViewModel) {
    val i18n = get<I18nView>()
    viewModel.accounts.forEach { account ->
        val settings = account.settings.collectAsState().value
        // A setting missing from the map counts as on, so an account whose map is still empty
        // shows every switch on and enabled.
        val all = settings[NotificationSetting.ALL] ?: true
        Column(Modifier.padding(MaterialTheme.messengerDpConstants.small * 2)) {
            OptionSetting(
                text = account.account.full,
                options = NotificationSetting.entries.map { setting ->
                    OptionSettingOption(
                        text = when (setting) {
                            // The when is an expression over the enum with no else branch, so a
                            // new NotificationSetting entry does not compile until it gets a text
                            // here.
                            NotificationSetting.ALL -> i18n.notificationSettingsAll()
                            NotificationSetting.DIRECT_CHATS -> i18n.notificationSettingsDirectChats()
                            NotificationSetting.GROUPS -> i18n.notificationSettingsGroups()
                        },
                        value = settings[setting] ?: true,
                        toggle = { account.set(setting, it) },
                        enabled = setting == NotificationSetting.ALL || all,
                    )
                },
            )
            // The account's error, if there is one, appears under its options. Null shows nothing.
            account.error.collectAsState().value?.let { ErrorView(it) }
            // Gets the account and the same ALL flag that enables or disables the options above.
            PlatformNotificationSettings(account, all)
        }
    }
}

/** Per account: the push rules that the user switches, then Android's settings of its channel. */
class NotificationsSettingsViewImpl : NotificationsSettingsView {
    @Composable
    override fun create(viewModel: NotificationSettingsAllAccountsViewModel) {
        val i18n = get<I18nView>()
        // The content adds no scroll of its own, so the host that shows it, like this column, has
        // to provide the scrolling.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Header(onBack = viewModel::close, title = i18n.settingsNotifications())
            NotificationsSettingsContent(viewModel)
        }
    }
}

