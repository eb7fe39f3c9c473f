package de.taldevel.trixnity.messenger.viewmodel.settings


import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext

interface AppInfoViewModel

class AppInfoViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : AppInfoViewModel
