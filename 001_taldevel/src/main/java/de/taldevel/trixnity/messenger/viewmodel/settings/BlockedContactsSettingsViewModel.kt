/*
 * Merges the ignored-user sets of every account into one sorted list and marks the users being
 * unblocked. The unblocking set is passed as the last input to combine, so the lambda treats every
 * set but the last as an ignored list. A new client map restarts the combination through
 * flatMapLatest.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.alvetra.trixnity.core.model.UserId

/** A user that an account ignores; [isUnblocking] while the change is on its way. */
data class BlockedContact(val userId: UserId, val isUnblocking: Boolean = false)

/** The users that the accounts ignore; unblocking takes one off the ignored list of every account. */
interface BlockedContactsSettingsViewModel {
    val blockedContacts: StateFlow<List<BlockedContact>>
    val error: StateFlow<String?>
    fun unblockContact(userId: UserId)
    fun close()
}

@OptIn(ExperimentalCoroutinesApi::class)
class BlockedContactsSettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : BlockedContactsSettingsViewModel {
    private val clients = viewModelContext.matrixMessenger.clients
    private val unblocking = MutableStateFlow(setOf<UserId>())
    override val error = MutableStateFlow<String?>(null)
    override val blockedContacts = clients.flatMapLatest { clients ->
        combine(clients.values.map { it.user.ignoredUsers } + unblocking) { sets ->
            sets.dropLast(1).flatMap { it }.distinct().sortedBy { it.full }.map { BlockedContact(it, it in sets.last()) }
        }
    }.stateIn(viewModelContext.coroutineScope, SharingStarted.Eagerly, listOf())

    override fun unblockContact(userId: UserId) {
        // The user is marked before any request, so the UI shows progress at once.
        unblocking.value += userId
        viewModelContext.coroutineScope.launch {
            // first() takes the current ignored set of each account, and only accounts that ignore
            // the user are changed. A failure on one account sets the error and the loop goes on
            // with the others.
            clients.value.values.filter { userId in it.user.ignoredUsers.first() }.forEach { client ->
                client.user.setIgnored(userId, false).onFailure { error.value = it.errorMessage() }
            }
            // The mark is removed after all attempts, whatever their result.
            unblocking.value -= userId
        }
    }

    override fun close() = onClose()
}
