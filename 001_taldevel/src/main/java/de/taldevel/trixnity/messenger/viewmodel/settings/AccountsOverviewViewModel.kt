/*
 * Lists the profile's accounts and holds at most one add dialog and one remove dialog, each as a
 * nullable flow that the UI shows while it is set. Each dialog gets a callback that sets its own
 * flow back to null, which is how it closes. Accounts added or removed show up through the clients
 * flow.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.connecting.RemoveMatrixAccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.connecting.RemoveMatrixAccountViewModelImpl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import net.alvetra.trixnity.core.model.UserId

/**
 * The accounts of the open profile: adds one (through [addMatrixAccountViewModel] while it is
 * set) or removes one (through [removeMatrixAccountViewModel], which warns first).
 */
interface AccountsOverviewViewModel {
    val accounts: StateFlow<List<UserId>>
    val addMatrixAccountViewModel: StateFlow<AddMatrixAccountViewModel?>
    val removeMatrixAccountViewModel: StateFlow<RemoveMatrixAccountViewModel?>
    fun addAccount()
    fun closeAddAccount()
    fun removeAccount(userId: UserId)
    fun close()
}

class AccountsOverviewViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : AccountsOverviewViewModel, ViewModelContext by viewModelContext {
    override val accounts = matrixMessenger.clients.map { it.keys.sortedBy(UserId::full) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, matrixMessenger.clients.value.keys.sortedBy(UserId::full))
    override val addMatrixAccountViewModel = MutableStateFlow<AddMatrixAccountViewModel?>(null)
    override val removeMatrixAccountViewModel = MutableStateFlow<RemoveMatrixAccountViewModel?>(null)

    override fun addAccount() {
        // Each call replaces any open add dialog with a fresh instance.
        addMatrixAccountViewModel.value = AddMatrixAccountViewModelImpl(viewModelContext, ::closeAddAccount)
    }

    override fun closeAddAccount() {
        addMatrixAccountViewModel.value = null
    }

    override fun removeAccount(userId: UserId) {
        // The callback clears this flow, closing the warning. The removed account then leaves
        // accounts through the clients flow.
        removeMatrixAccountViewModel.value =
            RemoveMatrixAccountViewModelImpl(viewModelContext, userId) { removeMatrixAccountViewModel.value = null }
    }

    override fun close() = onClose()
}
