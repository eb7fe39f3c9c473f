/*
 * Turns typed text into a filtered list of public rooms and then joins, or knocks on, the room the
 * user picks. Each settled search term fetches the homeserver's public room directory and filters
 * it locally by name, topic or alias. Each avatar then loads into its entry's own flow.
 * foundGroups, groupSearchInProgress and error are written only by the search pipeline and by
 * enterGroup. enterGroup decides between knocking and joining from the join rule of the last
 * results, so it depends on the room being in foundGroups.
 */
package de.taldevel.trixnity.messenger.viewmodel.roomlist

import de.taldevel.trixnity.messenger.util.initials
import de.taldevel.trixnity.messenger.util.isKnock
import de.taldevel.trixnity.messenger.util.loadAvatar
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent.JoinRule

/**
 * The public groups of the account's homeserver whose name, topic or alias holds [searchTerm];
 * entering one joins it, or asks to join (knocks) where it needs that.
 */
interface SearchGroupViewModel {
    val searchTerm: TextFieldViewModel
    val foundGroups: StateFlow<List<SearchGroup>>
    val groupSearchInProgress: StateFlow<Boolean>
    val error: StateFlow<String?>
    fun enterGroup(roomId: RoomId, reason: String? = null)
    fun back()

    class SearchGroup(
        val roomId: RoomId,
        val groupName: String,
        val topic: String?,
        val image: StateFlow<ByteArray?>,
        val initials: String,
        val joinRule: JoinRule?,
    )
}

@OptIn(FlowPreview::class)
class SearchGroupViewModelImpl(
    viewModelContext: ViewModelContext,
    userId: UserId,
    private val onBack: () -> Unit,
    private val onRoomSelected: (UserId, RoomId) -> Unit,
) : SearchGroupViewModel, ViewModelContext by viewModelContext {
    /**
     * checkNotNull throws while the view model is being built if userId has no client in the
     * messenger's client map.
     */
    private val client = checkNotNull(matrixMessenger.clients.value[userId])
    override val searchTerm = TextFieldViewModelImpl()
    override val foundGroups = MutableStateFlow<List<SearchGroupViewModel.SearchGroup>>(listOf())
    override val groupSearchInProgress = MutableStateFlow(false)
    override val error = MutableStateFlow<String?>(null)

    init {
        // Consecutive equal terms are dropped after trimming. An empty term passes at once, and
        // any other term waits 300 ms. For example, typing "ma" and then "mat" within 300 ms
        // starts only one fetch, for "mat". onEach runs fetches one after another, so a slow fetch
        // holds back the next term.
        searchTerm.map { it.text.trim() }.distinctUntilChanged().debounce { if (it.isEmpty()) 0 else 300 }.onEach { term ->
            groupSearchInProgress.value = true
            // The term is not sent to the server; the whole reply is filtered below. With an empty
            // term, contains("") matches every room that has a name, topic or alias.
            client.api.rooms.getPublicRooms().onSuccess { response ->
                error.value = null
                foundGroups.value = response.chunk.filter { group ->
                    listOfNotNull(group.name, group.topic, group.canonicalAlias?.full).any { it.contains(term, ignoreCase = true) }
                }.map { group ->
                    val name = group.name ?: group.canonicalAlias?.full ?: group.roomId.full
                    val image = MutableStateFlow<ByteArray?>(null)
                    // Avatars load in the view model's scope, not in the search, so avatars from
                    // an older result may still arrive after a newer search.
                    group.avatarUrl?.let { coroutineScope.launch { image.value = client.loadAvatar(it) } }
                    SearchGroupViewModel.SearchGroup(
                        group.roomId, name, group.topic, image, initials(name), group.joinRule?.let(JoinRule::of),
                    )
                }
            }.onFailure { error.value = it.message }
            // The progress flag is cleared after success or failure alike.
            groupSearchInProgress.value = false
        }.launchIn(coroutineScope)
    }

    override fun enterGroup(roomId: RoomId, reason: String?) {
        // The join rule comes from the current results, not from the server, when the user enters.
        val knock = foundGroups.value.find { it.roomId == roomId }?.joinRule.isKnock()
        coroutineScope.launch {
            // A blank reason is sent as null.
            if (knock) client.api.rooms.knockRoom(roomId, reason?.takeIf { it.isNotBlank() })
                .onSuccess { onBack() }.onFailure { error.value = it.message }
            else client.api.rooms.joinRoom(roomId).onSuccess {
                // Only a join opens the room. A knock just goes back, because after knocking the
                // user is not yet a member.
                onBack()
                onRoomSelected(client.userId, roomId)
            }.onFailure { error.value = it.message }
        }
    }

    override fun back() = onBack()
}
