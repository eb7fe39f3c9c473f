/*
 * Builds the main screen of an open profile from routers for the room list, self-verification, the
 * timeline and the extras pane, plus a sharing stack. Callbacks link them: the room list opens
 * rooms and verification, the timeline opens settings, details and outgoing shares, and the extras
 * router closes the timeline. Two coroutines in init watch the multi-messenger's shared content
 * and notification room, consume each value by setting it back to null, and turn it into a share
 * or an opened room.
 */
package de.taldevel.trixnity.messenger.viewmodel

import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.viewmodel.initialsync.SyncViewModel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import de.taldevel.trixnity.messenger.util.SharedContent
import de.taldevel.trixnity.messenger.util.replaceAll
import de.taldevel.trixnity.messenger.viewmodel.initialsync.SyncViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.sharing.CreateShareData
import de.taldevel.trixnity.messenger.viewmodel.sharing.ReceiveShareData
import de.taldevel.trixnity.messenger.viewmodel.sharing.ShareData
import de.taldevel.trixnity.messenger.viewmodel.sharing.ShareDataViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListRouter
import de.taldevel.trixnity.messenger.viewmodel.room.settings.ExtrasRouter
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineRouter
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationRouter
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId

/** The main screen of an open profile with accounts: the room-list pane and what is opened from it. */
interface MainViewModel {
    val roomListRouterStack: Value<ChildStack<*, RoomListRouter.Wrapper>>
    val syncViewModel: SyncViewModel
    val timelineStack: Value<ChildStack<*, TimelineRouter.Wrapper>>
    val selfVerificationSlot: Value<ChildSlot<*, SelfVerificationRouter.Wrapper>>
    val extrasStack: Value<ChildStack<*, ExtrasRouter.Wrapper>>
    val sharingStack: Value<ChildStack<*, ShareData>>
}

class MainViewModelImpl(viewModelContext: ViewModelContext) : MainViewModel {
    private val roomListRouter = RoomListRouter(viewModelContext, ::openRoom, ::verifyAccount)
    override val roomListRouterStack = roomListRouter.stack
    override val syncViewModel = SyncViewModelImpl(viewModelContext.childViewModelContext("sync"))
    private val selfVerificationRouter = SelfVerificationRouter(viewModelContext)
    override val selfVerificationSlot = selfVerificationRouter.slot

    /** Opens the self-verification of [userId]'s account over the main screen. */
    fun verifyAccount(userId: UserId) = selfVerificationRouter.verifyAccount(userId)

    private val timelineRouter: TimelineRouter =
        TimelineRouter(viewModelContext, ::showSettings, ::showDetails) { share(it, out = true) }
    override val timelineStack = timelineRouter.stack
    /**
     * Closing from the extras pane closes the timeline as well.
     */
    private val extrasRouter = ExtrasRouter(viewModelContext) { timelineRouter.close() }
    override val extrasStack = extrasRouter.stack

    /** Something to share, out of the app or into a room; told apart by identity. */
    private class Sharing(val content: SharedContent? = null, val out: Boolean = false)

    /**
     * Holds at most two entries: replaceAll always puts an empty Sharing at the bottom and at most
     * one real share on top.
     */
    private val sharing = StackNavigation<Sharing>()
    /**
     * With serializer = null the stack is kept out of saved state and starts again from the empty
     * Sharing. Each config maps to a child: no content gives ShareData.None, out = true gives
     * CreateShareData, and anything else gives ReceiveShareData with its own view model, which can
     * open a room.
     */
    override val sharingStack: Value<ChildStack<*, ShareData>> = viewModelContext.childStack(
        source = sharing,
        serializer = null,
        initialConfiguration = Sharing(),
        key = "sharing",
    ) { config, componentContext ->
        val content = config.content ?: return@childStack ShareData.None
        /**
         * Closing resets the stack to the empty entry, which renders as ShareData.None.
         */
        val close = { sharing.replaceAll(Sharing()) }
        if (config.out) CreateShareData(content, close)
        else ReceiveShareData(ShareDataViewModelImpl(ViewModelContextImpl(componentContext, viewModelContext.di), content, close, ::openRoom))
    }

    /**
     * A new Sharing object each time; the class compares by identity, so sharing the same content
     * twice still yields a new child.
     */
    private fun share(content: SharedContent, out: Boolean) = sharing.replaceAll(Sharing(), Sharing(content, out))

    init {
        // the room of a tapped notification, once its account is there
        val roomToOpen = viewModelContext.di.get<MatrixMultiMessenger>().roomToOpen
        val sharedContent = viewModelContext.di.get<MatrixMultiMessenger>().sharedContent
        viewModelContext.coroutineScope.launch {
            sharedContent.filterNotNull().collect {
                // Reset to null so that the next share, even one equal to this one, is emitted
                // again by the state flow and handled once.
                sharedContent.value = null
                share(it, out = false)
            }
        }
        viewModelContext.coroutineScope.launch {
            // Holds a notification's room until its account is among the loaded clients; until
            // then the pair maps to null and waits for clients to change.
            combine(roomToOpen.filterNotNull(), viewModelContext.matrixMessenger.clients) { room, clients ->
                room.takeIf { it.first in clients }
            }.filterNotNull().collect { (userId, roomId) ->
                roomToOpen.value = null
                openRoom(userId, roomId)
            }
        }
    }

    /**
     * Closes the extras pane before the room's timeline is shown, so settings or details of
     * another room do not stay open.
     */
    private fun openRoom(userId: UserId, roomId: RoomId) {
        extrasRouter.close()
        timelineRouter.show(userId, roomId)
    }

    /** Opens the settings of the room [roomId] of the account [userId]. */
    private fun showSettings(userId: UserId, roomId: RoomId) = extrasRouter.showRoomSettings(userId, roomId)

    /**
     * Opens the metadata of one timeline element, given by its holder, in the extras pane.
     */
    private fun showDetails(userId: UserId, roomId: RoomId, holder: TimelineElementHolderViewModel) =
        extrasRouter.showMetadata(userId, roomId, holder)
}
