/*
 * Contract for a composable that renders notification settings; create takes a
 * NotificationSettingsAllAccountsViewModel and is called during composition.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.NotificationSettingsAllAccountsViewModel

interface NotificationsSettingsView {
    @Composable
    fun create(viewModel: NotificationSettingsAllAccountsViewModel)
}
