/*
 * Loads the sessions of every account once at start and again after each removal. Removals run
 * through the UIA router, which asks for confirmation and any server steps. Verification of a
 * chosen session opens as a Decompose slot child whose configuration is the DeviceSession itself.
 * error holds the latest failure message and is cleared when a removal starts.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaCancelledException
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaRouter
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModelImpl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.alvetra.trixnity.core.model.UserId

/** A session (device) of [account]; [isThisDevice] for the one of this app. */
data class DeviceSession(val account: UserId, val deviceId: String, val displayName: String?, val isThisDevice: Boolean)

/** The sessions of the accounts; removing one asks the server's UIA steps ([uiaStack]), verifying one opens [verification]. */
interface DevicesSettingsViewModel {
    val sessions: StateFlow<List<DeviceSession>>
    val error: StateFlow<String?>
    val uiaStack: Value<ChildStack<*, UiaRouter.Wrapper>>
    val verification: Value<ChildSlot<*, VerificationViewModel>>
    fun removeSession(session: DeviceSession)
    fun verifySession(session: DeviceSession)
    fun close()
}

class DevicesSettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : DevicesSettingsViewModel {
    private val uiaRouter = UiaRouter(viewModelContext)
    override val sessions = MutableStateFlow<List<DeviceSession>>(listOf())
    override val error = MutableStateFlow<String?>(null)
    override val uiaStack = uiaRouter.stack
    private val navigation = SlotNavigation<DeviceSession>()
    /**
     * With serializer null, the slot's configuration is not saved for state restoration. getValue
     * throws if the session's account is gone by the time the slot activates.
     */
    override val verification = viewModelContext.childSlot(navigation, serializer = null, key = "verification") { session, context ->
        val client = viewModelContext.matrixMessenger.clients.value.getValue(session.account)
        VerificationViewModelImpl(ViewModelContextImpl(context, viewModelContext.di), client, {
            // The request targets only this device, and getOrThrow hands any failure to the
            // verification view model.
            client.verification.request(deviceIds = setOf(session.deviceId)).getOrThrow()
        }) { navigation.dismiss() }
    }

    init {
        // Sessions are not observed. They refresh only here and after a removal.
        viewModelContext.coroutineScope.launch { load() }
    }

    private suspend fun load() {
        // An account whose request fails sets the error and adds no sessions, while the other
        // accounts are still listed. A later failure overwrites the message of an earlier one.
        sessions.value = viewModelContext.matrixMessenger.clients.value.values.flatMap { client ->
            client.api.devices.getDevices().onFailure { error.value = it.errorMessage() }.getOrDefault(listOf())
                .map { DeviceSession(client.userId, it.deviceId, it.displayName, it.deviceId == client.deviceId) }
                .sortedBy { !it.isThisDevice }
        }
    }

    override fun removeSession(session: DeviceSession) {
        // If the account has been removed, nothing happens.
        val client = viewModelContext.matrixMessenger.clients.value[session.account] ?: return
        error.value = null
        viewModelContext.coroutineScope.launch {
            uiaRouter.run(
                client.api,
                viewModelContext.di.get<I18nView>().devicesSettingsRemoveConfirmation(session.displayName ?: session.deviceId),
                session.account.full,
            ) { client.api.devices.deleteDevice(session.deviceId) }
                .onFailure { if (it !is UiaCancelledException) error.value = it.errorMessage() }
            // Sessions reload after success, failure or cancellation alike.
            load()
        }
    }

    /**
     * Activating replaces any verification already shown.
     */
    override fun verifySession(session: DeviceSession) = navigation.activate(session)

    override fun close() = onClose()
}
