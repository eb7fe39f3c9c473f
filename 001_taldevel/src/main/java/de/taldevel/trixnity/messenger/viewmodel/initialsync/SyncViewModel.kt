/*
 * Exposes one flag that is true while any of the messenger's accounts is still in its initial
 * sync.
 */
package de.taldevel.trixnity.messenger.viewmodel.initialsync

import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import net.alvetra.trixnity.client.SyncState

/** Whether an account of the profile is still in its first sync, which the overlay covers. */
interface SyncViewModel {
    val isInitialSync: StateFlow<Boolean>
}

@OptIn(ExperimentalCoroutinesApi::class)
class SyncViewModelImpl(viewModelContext: ViewModelContext) : SyncViewModel {
    /**
     * flatMapLatest drops the watch of the previous clients map whenever the map changes. An empty
     * map is answered with false directly, because combining no flows would emit nothing and leave
     * the last value in place.
     */
    override val isInitialSync: StateFlow<Boolean> = viewModelContext.matrixMessenger.clients
        .flatMapLatest { clients ->
            if (clients.isEmpty()) flowOf(false)
            else combine(clients.values.map { it.syncState }) { states -> states.any { it == SyncState.INITIAL_SYNC } }
        }.stateIn(viewModelContext.coroutineScope, SharingStarted.Eagerly, false)
}
