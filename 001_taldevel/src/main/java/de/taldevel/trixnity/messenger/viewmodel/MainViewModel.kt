package de.taldevel.trixnity.messenger.viewmodel

import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.viewmodel.initialsync.SyncViewModel
import de.taldevel.trixnity.messenger.viewmodel.initialsync.SyncViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListRouter
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId

/** The main screen of an open profile with accounts: the room-list pane and what is opened from it. */
interface MainViewModel {
    val roomListRouterStack: Value<ChildStack<*, RoomListRouter.Wrapper>>
    val syncViewModel: SyncViewModel
}

class MainViewModelImpl(viewModelContext: ViewModelContext) : MainViewModel {
    private val roomListRouter = RoomListRouter(viewModelContext, ::openRoom)
    override val roomListRouterStack = roomListRouter.stack
    override val syncViewModel = SyncViewModelImpl(viewModelContext.childViewModelContext("sync"))

    private fun openRoom(userId: UserId, roomId: RoomId) {
    }
}
