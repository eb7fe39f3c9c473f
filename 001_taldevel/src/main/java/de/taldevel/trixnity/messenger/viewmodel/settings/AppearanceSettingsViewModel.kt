package de.taldevel.trixnity.messenger.viewmodel.settings


import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext

interface AppearanceSettingsViewModel

class AppearanceSettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : AppearanceSettingsViewModel
