/*
 * Drives the registration of a new Matrix account from three text fields. canRegister combines the
 * fields with isRegistering, and register starts only while it is true. It then builds an API
 * client for the typed server and runs the register call through uiaRouter, whose stack is exposed
 * as uiaStack for the interactive auth steps. The resulting login is handed to the messenger as a
 * new account. isRegistering is cleared afterwards in every outcome, only success calls
 * onRegistered, and every failure except a cancelled UIA ends in error.
 */
package de.taldevel.trixnity.messenger.viewmodel.connecting

import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaCancelledException
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaRouter
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import io.ktor.http.Url
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.LoginInfo
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.core.model.UserId

/** Registers a new account at a homeserver, through the server's UIA steps ([uiaStack]), and adds it. */
interface RegisterMatrixAccountViewModel {
    val serverUrl: TextFieldViewModel
    val username: TextFieldViewModel
    val password: TextFieldViewModel
    val canRegister: StateFlow<Boolean>
    val isRegistering: StateFlow<Boolean>
    val error: StateFlow<String?>
    val uiaStack: Value<ChildStack<*, UiaRouter.Wrapper>>
    fun register()
    fun back()
}

class RegisterMatrixAccountViewModelImpl(
    private val viewModelContext: ViewModelContext,
    serverUrl: String = viewModelContext.di.get<MatrixMessengerConfiguration>().defaultHomeServer,
    private val onBack: () -> Unit,
    private val onRegistered: (UserId) -> Unit = {},
) : RegisterMatrixAccountViewModel {
    private val uiaRouter = UiaRouter(viewModelContext)
    override val serverUrl = TextFieldViewModelImpl(serverUrl)
    override val username = TextFieldViewModelImpl()
    override val password = TextFieldViewModelImpl()
    override val isRegistering = MutableStateFlow(false)
    override val error = MutableStateFlow<String?>(null)
    override val uiaStack = uiaRouter.stack
    // this.serverUrl is the text field, not the constructor's String parameter of the same name.
    // Server and name need a non-space character, while the password only needs to be non-empty,
    // so a password of spaces passes.
    override val canRegister: StateFlow<Boolean> =
        combine(this.serverUrl, username, password, isRegistering) { server, name, password, registering ->
            server.text.isNotBlank() && name.text.isNotBlank() && password.text.isNotEmpty() && !registering
        }.stateIn(viewModelContext.coroutineScope, SharingStarted.Eagerly, false)

    override fun register() {
        // Returns early unless the fields are filled and no registration is running.
        if (!canRegister.value) return
        isRegistering.value = true
        error.value = null
        viewModelContext.coroutineScope.launch {
            val result = runCatching {
                val baseUrl = Url(serverUrl.value.text.trim().let { if ("://" in it) it else "https://$it" })
                val api = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(baseUrl))
                val name = username.value.text.trim()
                // getOrThrow turns a failed UIA result into an exception, so it ends up in result
                // like every other failure here.
                val registered = uiaRouter.run(api, username = name) {
                    api.authentication.register(
                        name, password.value.text,
                        initialDeviceDisplayName = viewModelContext.di.get<MatrixMessengerConfiguration>().appName,
                    )
                }.getOrThrow()
                // A registration that returns no device id or access token fails here, and that
                // failure reaches error like any other.
                val info = LoginInfo(registered.userId, checkNotNull(registered.deviceId), checkNotNull(registered.accessToken))
                // The login is already known, so the lambda hands it straight to addAccount
                // instead of logging in again.
                viewModelContext.matrixMessenger.addAccount(baseUrl) { Result.success(info) }.getOrThrow()
            }
            // Cleared before the callbacks run, so the form is usable again both after a failure
            // and when onRegistered runs.
            isRegistering.value = false
            result.onSuccess { onRegistered(it.userId) }
                .onFailure { if (it !is UiaCancelledException) error.value = it.errorMessage() }
        }
    }

    override fun back() = onBack()
}
