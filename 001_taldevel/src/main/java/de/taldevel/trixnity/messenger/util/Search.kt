package de.taldevel.trixnity.messenger.util

import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.Presence
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent.JoinRule

object Search {
    /** A user found by a search, as a result row shows them. */
    class SearchUserElement(
        val userId: UserId,
        val displayName: String,
        val initials: String,
        val image: ByteArray?,
        val presence: Flow<Presence?>,
    )
}

/** A search for users: the term typed and the users found for it. */
interface UserSearchHandler {
    val searchTerm: TextFieldViewModel
    val foundUsers: StateFlow<List<Search.SearchUserElement>>
    val error: StateFlow<String?>
}

/** Searches the user directory of [client]'s homeserver for the typed term, leaving out the own user. */
@OptIn(FlowPreview::class)
class UserSearchHandlerImpl(private val client: MatrixClient, coroutineScope: CoroutineScope) : UserSearchHandler {
    override val searchTerm = TextFieldViewModelImpl()
    override val foundUsers = MutableStateFlow<List<Search.SearchUserElement>>(listOf())
    override val error = MutableStateFlow<String?>(null)

    init {
        searchTerm.map { it.text.trim() }.distinctUntilChanged().debounce { if (it.isEmpty()) 0 else 300 }.onEach { term ->
            if (term.isEmpty()) foundUsers.value = listOf()
            else client.user.searchUsers(term, 20)
                .onSuccess { response ->
                    error.value = null
                    foundUsers.value = response.results.filter { it.userId != client.userId }.map { user ->
                        val name = user.displayName?.takeIf { it.isNotBlank() } ?: user.userId.localpart
                        Search.SearchUserElement(
                            user.userId, name, initials(name), client.loadAvatar(user.avatarUrl),
                            client.room.presence.map { it[user.userId]?.presence },
                        )
                    }
                }
                .onFailure { error.value = it.message }
        }.launchIn(coroutineScope)
    }
}

/** The first letters of up to two words of [name], for an avatar without image. */
fun initials(name: String): String =
    name.trimStart('@', '#', '!').split(' ', '_', '.', ':').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.take(1).uppercase() }

/** A small thumbnail of the avatar at [url] (`mxc://`), or null without one or when it cannot be loaded. */
suspend fun MatrixClient.loadAvatar(url: String?): ByteArray? =
    url?.let { media.getThumbnail(it, 96, 96).getOrNull()?.toByteArray() }

/** Whether joining needs a request that members accept. */
fun JoinRule?.isKnock(): Boolean = this == JoinRule.Knock || this == JoinRule.KnockRestricted
