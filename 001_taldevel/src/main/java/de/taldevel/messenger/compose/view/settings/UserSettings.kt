/*
 * Builds the settings menu and the on/off row shared by the settings screens. UserSettingsViewImpl
 * pairs each label and icon with the view-model method that opens that screen. It shows these
 * pairs, in list order, as Item rows under a header whose back action is viewModel.close. In
 * Setting, the whole row is toggleable and reports the flipped value through onToggle, while the
 * Switch only displays the value passed in. The row therefore changes only after the caller passes
 * a new toggleState.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.MainViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.UserSettingsViewModel

/** The settings menu; [mainViewModel] is the main screen it is shown on. */
@Composable
fun UserSettings(viewModel: UserSettingsViewModel, mainViewModel: MainViewModel) =
    get<UserSettingsView>().create(viewModel)

interface UserSettingsView {
    @Composable
    fun create(viewModel: UserSettingsViewModel)
}

class UserSettingsViewImpl : UserSettingsView {
    @Composable
    override fun create(viewModel: UserSettingsViewModel) {
        val i18n = get<I18nView>()
        // List order is the order on screen. The last label takes the app name from the messenger
        // configuration resolved through get.
        val entries: List<Triple<String, ImageVector, () -> Unit>> = listOf(
            Triple(i18n.settingsProfile(), Icons.Default.AccountCircle, viewModel::showProfile),
            Triple(i18n.accountsOverviewTitle(), Icons.Default.ManageAccounts, viewModel::showAccounts),
            Triple(i18n.settingsDevices(), Icons.Default.Devices, viewModel::showDevices),
            Triple(i18n.settingsNotifications(), Icons.Default.Notifications, viewModel::showNotifications),
            Triple(i18n.settingsPrivacy(), Icons.Default.Lock, viewModel::showPrivacy),
            Triple(i18n.settingsAppearance(), Icons.Default.Palette, viewModel::showAppearance),
            Triple(i18n.settingsBlockedContacts(), Icons.Default.Block, viewModel::showBlockedContacts),
            Triple(i18n.accountAboutTheApp(get<MatrixMessengerConfiguration>().appName), Icons.Default.Info, viewModel::showAppInfo),
        )
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Header(onBack = viewModel::close, title = i18n.commonSettings())
            // Destructures each Triple into the Item's text, click action and leading icon. The
            // icon has a null content description, which marks it as decorative.
            entries.forEach { (text, icon, onClick) -> Item(text, onClick) { Icon(icon, null) } }
        }
    }
}

/** A setting that is on or off; tapping the row switches it. */
@Composable
fun Setting(
    headline: String,
    explanation: String?,
    toggleState: Boolean,
    enabled: Boolean = true,
    onToggle: (Boolean) -> Unit,
) {
    val small = MaterialTheme.messengerDpConstants.small
    // toggleable on the whole row gives a single tap target with the switch role, and it calls
    // onToggle with !toggleState. With enabled false, taps on the row do nothing.
    Row(
        Modifier.fillMaxWidth().toggleable(toggleState, enabled = enabled, role = Role.Switch, onValueChange = onToggle)
            .padding(vertical = small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the width left over after the switch, so a long headline wraps
        // instead of pushing the switch out of the row.
        Column(Modifier.weight(1f)) {
            Text(headline)
            // A null explanation shows the headline alone.
            explanation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // With onCheckedChange null, the Switch is display-only, so one tap is handled once, by
        // the row, and not a second time by the switch.
        Switch(toggleState, onCheckedChange = null, enabled = enabled)
    }
}
