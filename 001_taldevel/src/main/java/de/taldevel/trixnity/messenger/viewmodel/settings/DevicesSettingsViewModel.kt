package de.taldevel.trixnity.messenger.viewmodel.settings

import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaCancelledException
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaRouter
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.alvetra.trixnity.core.model.UserId

/** A session (device) of [account]; [isThisDevice] for the one of this app. */
data class DeviceSession(val account: UserId, val deviceId: String, val displayName: String?, val isThisDevice: Boolean)

/** The sessions of the accounts; removing one asks the server's UIA steps ([uiaStack]). */
interface DevicesSettingsViewModel {
    val sessions: StateFlow<List<DeviceSession>>
    val error: StateFlow<String?>
    val uiaStack: Value<ChildStack<*, UiaRouter.Wrapper>>
    fun removeSession(session: DeviceSession)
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

    init {
        viewModelContext.coroutineScope.launch { load() }
    }

    private suspend fun load() {
        sessions.value = viewModelContext.matrixMessenger.clients.value.values.flatMap { client ->
            client.api.devices.getDevices().onFailure { error.value = it.errorMessage() }.getOrDefault(listOf())
                .map { DeviceSession(client.userId, it.deviceId, it.displayName, it.deviceId == client.deviceId) }
                .sortedBy { !it.isThisDevice }
        }
    }

    override fun removeSession(session: DeviceSession) {
        val client = viewModelContext.matrixMessenger.clients.value[session.account] ?: return
        error.value = null
        viewModelContext.coroutineScope.launch {
            uiaRouter.run(
                client.api,
                viewModelContext.di.get<I18nView>().devicesSettingsRemoveConfirmation(session.displayName ?: session.deviceId),
                session.account.full,
            ) { client.api.devices.deleteDevice(session.deviceId) }
                .onFailure { if (it !is UiaCancelledException) error.value = it.errorMessage() }
            load()
        }
    }

    override fun close() = onClose()
}
