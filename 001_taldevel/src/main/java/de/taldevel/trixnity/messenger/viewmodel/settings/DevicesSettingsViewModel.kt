package de.taldevel.trixnity.messenger.viewmodel.settings


import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext

interface DevicesSettingsViewModel

class DevicesSettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : DevicesSettingsViewModel
