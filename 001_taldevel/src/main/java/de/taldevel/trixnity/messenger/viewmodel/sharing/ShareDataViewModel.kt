package de.taldevel.trixnity.messenger.viewmodel.sharing

import de.taldevel.trixnity.messenger.util.FileDescriptor
import de.taldevel.trixnity.messenger.util.SharedContent
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.uploadFile
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/** What the main screen shares: nothing, something out of the app, or something into a room. */
sealed interface ShareData {
    data object None : ShareData
}

/** A message's text or file ([content]) for another app, through the system's share sheet; [done] once handed over. */
class CreateShareData(val content: SharedContent, val done: () -> Unit) : ShareData

/** Text and files another app shared into this one, to send to a room. */
class ReceiveShareData(val viewModel: ShareDataViewModel) : ShareData

/** A room of an account, to share into. */
data class ShareRoom(val userId: UserId, val roomId: RoomId, val name: String)

/** Sends shared [text] and [files] to the room the user picks among [rooms], then opens that room. */
interface ShareDataViewModel {
    val text: String?
    val files: List<FileDescriptor>
    val rooms: StateFlow<List<ShareRoom>>
    val isSending: StateFlow<Boolean>
    val error: StateFlow<String?>
    fun send(room: ShareRoom)
    fun cancel()
}

@OptIn(ExperimentalCoroutinesApi::class)
class ShareDataViewModelImpl(
    viewModelContext: ViewModelContext,
    content: SharedContent,
    private val onClose: () -> Unit,
    private val openRoom: (UserId, RoomId) -> Unit,
) : ShareDataViewModel, ViewModelContext by viewModelContext {
    override val text = content.text
    override val files = content.files
    override val rooms = matrixMessenger.clients.flatMapLatest { clients ->
        combine(
            clients.map { (userId, client) ->
                client.room.rooms.map { rooms ->
                    rooms.values.filter { it.membership == Membership.JOIN }.map { ShareRoom(userId, it.roomId, it.name ?: it.roomId.full) }
                }
            }
        ) { it.toList().flatten() }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, listOf())
    override val isSending = MutableStateFlow(false)
    override val error = MutableStateFlow<String?>(null)

    override fun send(room: ShareRoom) {
        val client = matrixMessenger.clients.value[room.userId] ?: return
        isSending.value = true
        coroutineScope.launch {
            runCatching {
                text?.let { client.room.sendMessage(room.roomId, RoomMessageEventContent.Text(it)).getOrThrow() }
                files.forEach { client.room.sendMessage(room.roomId, client.uploadFile(it).getOrThrow()).getOrThrow() }
            }.onSuccess {
                openRoom(room.userId, room.roomId)
                onClose()
            }.onFailure {
                error.value = it.message ?: it.toString()
                isSending.value = false
            }
        }
    }

    override fun cancel() = onClose()
}
