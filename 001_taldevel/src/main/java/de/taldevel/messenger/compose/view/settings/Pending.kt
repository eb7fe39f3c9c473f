// PENDING: placeholders until the area's screens land; delete each when its real composable is in.
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.settings.DevicesSettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.ProfileViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.NotificationSettingsAllAccountsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.PrivacySettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.BlockedContactsSettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel
import de.taldevel.trixnity.messenger.viewmodel.MainViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.UserSettingsViewModel

@Composable
fun DevicesSettings(viewModel: DevicesSettingsViewModel) {
}

@Composable
fun ProfileSettings(viewModel: ProfileViewModel) {
}

@Composable
fun NotificationsSettings(viewModel: NotificationSettingsAllAccountsViewModel) {
}

@Composable
fun PrivacySettings(viewModel: PrivacySettingsViewModel) {
}

@Composable
fun AppearanceSettings(appearanceSettingsViewModel: AppearanceSettingsViewModel) {
}

@Composable
fun BlockedContactsSettings(blockedContactsSettingsViewModel: BlockedContactsSettingsViewModel) {
}

@Composable
fun AppInfo(appInfoViewModel: AppInfoViewModel) {
}

@Composable
fun UserSettings(viewModel: UserSettingsViewModel, mainViewModel: MainViewModel) {
}
