package de.taldevel.trixnity.messenger.viewmodel.settings


import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext

interface NotificationSettingsAllAccountsViewModel

class NotificationSettingsAllAccountsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : NotificationSettingsAllAccountsViewModel
