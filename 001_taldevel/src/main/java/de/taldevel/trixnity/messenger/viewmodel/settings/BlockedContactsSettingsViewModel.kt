package de.taldevel.trixnity.messenger.viewmodel.settings


import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext

interface BlockedContactsSettingsViewModel

class BlockedContactsSettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : BlockedContactsSettingsViewModel
