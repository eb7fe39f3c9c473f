package de.taldevel.trixnity.messenger.viewmodel.roomlist

import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext

interface CreateNewGroupViewModel

class CreateNewGroupViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onBack: () -> Unit,
    private val onRoomSelected: (UserId, RoomId) -> Unit,
) : CreateNewGroupViewModel
