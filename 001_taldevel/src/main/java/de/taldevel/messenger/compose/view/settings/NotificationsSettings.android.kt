/*
 * Shows an Android notification settings section for one account: a warning row appears only while
 * the view model reports that notification permissions are needed, and a button always follows it.
 * The button opens the system settings page of a notification channel. The channel id is derived
 * from the app id and the account's user id, so it can only match a channel whose id was built in
 * the same format.
 */
package de.taldevel.messenger.compose.view.settings

import android.content.Intent
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.SmallSpacer
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.settings.NotificationSettingsSingleAccountViewModel

import net.alvetra.trixnity.core.model.UserId

@Composable
fun ColumnScope.PlatformNotificationSettings(
    viewModel: NotificationSettingsSingleAccountViewModel,
    enabled: Boolean
) {
    val i18n: I18nView = get()
    // Collecting the flow as state makes the warning appear or disappear on recomposition whenever
    // the view model's value changes.
    val notificationPermissionsNecessary by viewModel.notificationPermissionsNecessary.collectAsState()
    if (notificationPermissionsNecessary) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The icon's content description reuses the warning text, so screen readers announce
            // the same message.
            Icon(Icons.Default.Error, i18n.notificationSettingsPlatformEnablePermissionsWarning())
            SmallSpacer()
            Text(i18n.notificationSettingsPlatformEnablePermissionsWarning())
        }
        SmallSpacer()
    }
    // The button is outside the if, so it is shown whether or not permissions are missing.
    DeviceSettingsButton(viewModel, enabled)
}

@Composable
fun DeviceSettingsButton(
    viewModel: NotificationSettingsSingleAccountViewModel,
    enabled: Boolean
) {

    val context = LocalContext.current
    val config: MatrixMessengerConfiguration = get()
    val i18n: I18nView = get()

    ThemedButton(
        onClick = {
            // opens the system settings of this account's push notification channel
            val settingsActivityIntent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(
                    Settings.EXTRA_CHANNEL_ID,
                    pushChannelId(viewModel.account, config)
                )
                .apply {
                    // This flag lets startActivity work even when the context is not an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            context.startActivity(settingsActivityIntent)
        },
        enabled = enabled,
        style = MaterialTheme.components.primaryButton,
    ) {
        Text(i18n.notificationsSettingsPlatform())
    }
}

private fun pushChannelId(userId: UserId, config: MatrixMessengerConfiguration): String =
    config.appId + ".push." + userId.full.replace(Regex("[@.]"), "_")
