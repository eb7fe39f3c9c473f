package de.taldevel.trixnity.messenger.viewmodel.settings

import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListRouter
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext

interface UserSettingsViewModel

class UserSettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val router: RoomListRouter,
) : UserSettingsViewModel
