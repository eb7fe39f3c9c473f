package de.taldevel.trixnity.messenger.viewmodel.roomlist

import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext

interface RoomListViewModel

class RoomListViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val router: RoomListRouter,
    private val onRoomSelected: (UserId, RoomId) -> Unit,
) : RoomListViewModel
