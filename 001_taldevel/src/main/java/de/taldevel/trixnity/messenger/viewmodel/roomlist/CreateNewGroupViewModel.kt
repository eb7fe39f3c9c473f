/*
 * Holds the form for a new group and creates the room from it. Encryption starts on and the
 * history visibility starts unset. toggleEncryption and changeOptionalHistoryVisibility keep the
 * two consistent by dropping or refusing world-readable while encrypted. create sends the name,
 * the invites and the initial state events through the base createRoom, which closes the screen
 * and opens the room on success.
 */
package de.taldevel.trixnity.messenger.viewmodel.roomlist

import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import net.alvetra.trixnity.clientserverapi.model.rooms.InitialStateEvent
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent.HistoryVisibility

/**
 * A new private group: its name, the users invited to it, whether it is encrypted and who may read
 * its history (the server's default, shared, while [optionalRoomHistoryVisibility] is null).
 */
interface CreateNewGroupViewModel : CreateNewRoomViewModel {
    val groupName: TextFieldViewModel
    val groupUsers: StateFlow<List<Search.SearchUserElement>>
    fun addUser(user: Search.SearchUserElement)
    fun removeUser(userId: UserId)
    val isEncrypted: StateFlow<Boolean>
    fun toggleEncryption()
    val availableRoomHistoryVisibilities: List<HistoryVisibility>
    val optionalRoomHistoryVisibility: StateFlow<HistoryVisibility?>
    fun historyVisibilityCanBeChangedTo(visibility: HistoryVisibility): Boolean
    fun changeOptionalHistoryVisibility(visibility: HistoryVisibility)
    val canCreate: StateFlow<Boolean>
    fun create()
}

class CreateNewGroupViewModelImpl(
    viewModelContext: ViewModelContext,
    userId: UserId,
    onBack: () -> Unit,
    onRoomSelected: (UserId, RoomId) -> Unit,
) : CreateNewRoomViewModelImpl(viewModelContext, userId, onBack, onRoomSelected), CreateNewGroupViewModel {
    override val groupName = TextFieldViewModelImpl()
    override val groupUsers = MutableStateFlow<List<Search.SearchUserElement>>(listOf())
    /**
     * Groups start encrypted.
     */
    override val isEncrypted = MutableStateFlow(true)
    override val availableRoomHistoryVisibilities = HistoryVisibility.entries.toList()
    override val optionalRoomHistoryVisibility = MutableStateFlow<HistoryVisibility?>(null)
    /**
     * Kept eagerly, so create can read the current value without a collector.
     */
    override val canCreate = groupName.map { it.text.isNotBlank() }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    override fun addUser(user: Search.SearchUserElement) {
        // Users are kept once each by user id; adding one again does nothing.
        if (groupUsers.value.none { it.userId == user.userId }) groupUsers.value += user
    }

    override fun removeUser(userId: UserId) {
        groupUsers.value = groupUsers.value.filter { it.userId != userId }
    }

    /** An encrypted group cannot be readable by everyone: its messages are only for members. */
    override fun toggleEncryption() {
        // Turning encryption on drops a world-readable choice back to null; turning it off leaves
        // the choice as it is.
        isEncrypted.value = !isEncrypted.value
        if (isEncrypted.value && optionalRoomHistoryVisibility.value == HistoryVisibility.WORLD_READABLE)
            optionalRoomHistoryVisibility.value = null
    }

    /**
     * Only world-readable is refused, and only while encrypted.
     */
    override fun historyVisibilityCanBeChangedTo(visibility: HistoryVisibility) =
        !isEncrypted.value || visibility != HistoryVisibility.WORLD_READABLE

    override fun changeOptionalHistoryVisibility(visibility: HistoryVisibility) {
        // A refused visibility is ignored without an error.
        if (historyVisibilityCanBeChangedTo(visibility)) optionalRoomHistoryVisibility.value = visibility
    }

    override fun create() {
        // Blank names, spaces only included, never reach the server.
        if (!canCreate.value) return
        createRoom {
            // The name is trimmed and the invites are a set of user ids. The initial state holds
            // the encryption event only when encrypted, and the visibility event only when one was
            // chosen. Encrypted with no choice gives one event; unencrypted with no choice gives
            // none.
            client.api.rooms.createRoom(
                name = groupName.value.text.trim(),
                invite = groupUsers.value.map { it.userId }.toSet(),
                initialState = listOfNotNull(
                    InitialStateEvent(EncryptionEventContent()).takeIf { isEncrypted.value },
                    optionalRoomHistoryVisibility.value?.let { InitialStateEvent(HistoryVisibilityEventContent(it)) },
                ),
            )
        }
    }
}
