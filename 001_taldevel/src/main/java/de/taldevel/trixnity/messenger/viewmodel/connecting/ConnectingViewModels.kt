/*
 * View models for adding, logging in to, removing and initializing Matrix accounts.
 * AddMatrixAccountViewModelImpl watches the typed server URL, discovers the homeserver and builds
 * a password view model plus one SSO view model per identity provider. Each of these logs in
 * through matrixMessenger, reports an AddMatrixAccountState and calls onSuccess once an account
 * has been added. The remove, initialization and initialization-failure view models read and act
 * on the same matrixMessenger accounts.
 */
package de.taldevel.trixnity.messenger.viewmodel.connecting

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.AccountAlreadyExistsException
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.childViewModelContext
import io.ktor.http.Url
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.SyncState
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.authentication.LoginType
import net.alvetra.trixnity.core.MatrixServerException
import net.alvetra.trixnity.core.model.UserId

/** The text of a failed login: the server's error, or why the account cannot be added. */
internal fun Throwable.toFailure(i18n: I18nView) = AddMatrixAccountState.Failure(
    when (this) {
        is MatrixServerException -> errorResponse.error ?: errorResponse.errcode
        is AccountAlreadyExistsException -> i18n.addMatrixAccountAlreadyAdded(userId.full)
        else -> message ?: i18n.anErrorHasOccurred()
    }
)

/** A homeserver that discovery found, with a view model for each way to log in there. */
class DiscoveredServer(
    val baseUrl: Url,
    val passwordLoginViewModel: PasswordLoginViewModel?,
    val ssoLoginViewModels: List<SSOLoginViewModel>,
)

/**
 * Adds an account: while the user types [serverUrl], finds its homeserver (well-known, versions,
 * login flows) and offers the login methods there.
 */
interface AddMatrixAccountViewModel {
    val serverUrl: TextFieldViewModel
    val serverDiscoveryState: StateFlow<AddMatrixAccountState>
    val discoveredServer: StateFlow<DiscoveredServer?>
    val registerMatrixAccountViewModel: StateFlow<RegisterMatrixAccountViewModel?>

    /** Opens the registration of a new account on the typed homeserver. */
    fun register()
}

class AddMatrixAccountViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onSuccess: () -> Unit = {},
) : AddMatrixAccountViewModel, ViewModelContext by viewModelContext {
    private val configuration = di.get<MatrixMessengerConfiguration>()
    // Starts with the configured default homeserver, so discovery runs for it as soon as init
    // starts collecting.
    override val serverUrl = TextFieldViewModelImpl(configuration.defaultHomeServer)
    override val serverDiscoveryState = MutableStateFlow<AddMatrixAccountState>(AddMatrixAccountState.None)
    override val discoveredServer = MutableStateFlow<DiscoveredServer?>(null)
    override val registerMatrixAccountViewModel = MutableStateFlow<RegisterMatrixAccountViewModel?>(null)
    // Gives each registration view model a distinct child context key, registration-0,
    // registration-1 and so on, because Decompose needs a unique key for each child of one
    // context.
    private var registrations = 0

    override fun register() {
        // Replaces any earlier registration view model. onBack clears it, and a successful
        // registration runs the same onSuccess as a login.
        registerMatrixAccountViewModel.value = RegisterMatrixAccountViewModelImpl(
            childViewModelContext("registration-${registrations++}"),
            serverUrl.value.text.trim(),
            onBack = { registerMatrixAccountViewModel.value = null },
            onRegistered = { onSuccess() },
        )
    }

    init {
        coroutineScope.launch {
            // collectLatest cancels the discovery for an older term as soon as the text changes,
            // whether during the 300 ms pause or while requests run, so only the latest term sets
            // the state.
            serverUrl.map { it.text.trim() }.distinctUntilChanged().collectLatest { server ->
                discoveredServer.value = null
                // An empty field resets the state to None without sending any request.
                if (server.isEmpty()) {
                    serverDiscoveryState.value = AddMatrixAccountState.None
                    return@collectLatest
                }
                serverDiscoveryState.value = AddMatrixAccountState.Connecting
                delay(300) // the user may still be typing
                runCatching { discover(server) }
                    .onSuccess {
                        discoveredServer.value = it
                        serverDiscoveryState.value = AddMatrixAccountState.Success
                    }
                    .onFailure {
                        // Any failure in discovery, such as a malformed URL or a failed versions
                        // or login-types request, shows the same no-server message for the typed
                        // term.
                        serverDiscoveryState.value =
                            AddMatrixAccountState.Failure(di.get<I18nView>().addMatrixAccountNoServer(server))
                    }
            }
        }
    }

    /** The spec's discovery: the well-known base URL if the server name has one, else the typed URL. */
    private suspend fun discover(server: String): DiscoveredServer {
        val url = Url(if ("://" in server) server else "https://$server")
        // A missing or failing well-known lookup falls back to the typed URL instead of failing
        // discovery.
        val baseUrl = withApi(url) { it.authentication.getWellKnown().getOrNull() }
            ?.let { Url(it.homeserver.baseUrl) } ?: url
        // Versions are fetched only to check that a Matrix server answers there. Both this request
        // and the login-types request throw on failure, and the caller's runCatching turns that
        // into Failure.
        return withApi(baseUrl) { api ->
            api.authentication.getVersions().getOrThrow()
            val flows = api.authentication.getLoginTypes().getOrThrow()
            // SSO redirects back to the app under its own scheme.
            val redirectUrl = "${configuration.appId}://sso"
            // Each SSO flow gives one view model per identity provider, and a flow with no
            // providers gives one generic entry with a null id and name. For example, flows with
            // providers [a, b] and [] give three entries.
            DiscoveredServer(
                baseUrl,
                if (flows.any { it.type == LoginType.PASSWORD }) {
                    // Password login is offered only when the server lists the password login
                    // type.
                    PasswordLoginViewModelImpl(viewModelContext, baseUrl, onSuccess)
                } else null,
                flows.filter { it.type == LoginType.SSO }
                    .flatMap { flow -> flow.identityProviders.map { it.id to it.name }.ifEmpty { listOf(null to null) } }
                    .map { (id, name) ->
                        SSOLoginViewModelImpl(
                            viewModelContext, baseUrl, api.authentication.getSsoUrl(redirectUrl, id), name, onSuccess,
                        )
                    },
            )
        }
    }

    // Each call builds its own API client and closes its HTTP client in finally, even when block
    // throws. Being inline lets block call suspend functions.
    private inline fun <T> withApi(url: Url, block: (MatrixClientServerApiClientImpl) -> T): T {
        val api = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(url))
        try {
            return block(api)
        } finally {
            api.baseClient.baseClient.close()
        }
    }
}

/** Logs in at the discovered homeserver with username and password. */
interface PasswordLoginViewModel {
    val username: TextFieldViewModel
    val password: TextFieldViewModel
    val addMatrixAccountState: StateFlow<AddMatrixAccountState>
    val canLogin: StateFlow<Boolean>
    fun login()
}

class PasswordLoginViewModelImpl(
    viewModelContext: ViewModelContext,
    private val baseUrl: Url,
    private val onSuccess: () -> Unit,
) : PasswordLoginViewModel, ViewModelContext by viewModelContext {
    override val username = TextFieldViewModelImpl()
    override val password = TextFieldViewModelImpl()
    override val addMatrixAccountState = MutableStateFlow<AddMatrixAccountState>(AddMatrixAccountState.None)
    /**
     * Meant for the UI; login checks the current values through the private canLogin directly, so
     * a tap is not judged on a stale combined value.
     */
    override val canLogin = combine(username, password, addMatrixAccountState) { username, password, state ->
        canLogin(username.text, password.text, state)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    /**
     * Blocks a new attempt while one is running and after success; after a Failure the user may
     * try again. The password is only checked for emptiness and is never trimmed, so spaces count.
     */
    private fun canLogin(username: String, password: String, state: AddMatrixAccountState) =
        username.isNotBlank() && password.isNotEmpty() &&
            state != AddMatrixAccountState.Connecting && state != AddMatrixAccountState.Success

    override fun login() {
        if (!canLogin(username.value.text, password.value.text, addMatrixAccountState.value)) return
        addMatrixAccountState.value = AddMatrixAccountState.Connecting
        coroutineScope.launch {
            // The username is trimmed and the password is sent exactly as typed; onSuccess runs
            // before the state turns Success.
            addMatrixAccountState.value = matrixMessenger.login(baseUrl, username.value.text.trim(), password.value.text)
                .fold({ onSuccess(); AddMatrixAccountState.Success }, { it.toFailure(di.get()) })
        }
    }
}

/**
 * Logs in through the SSO of [providerName]: opens [ssoUrl] in the browser and waits for the
 * redirect to the app (`<appId>://sso?loginToken=`), which the activity hands to
 * [MatrixMultiMessenger.ssoLoginToken].
 */
interface SSOLoginViewModel {
    val providerName: String?
    val addMatrixAccountState: StateFlow<AddMatrixAccountState>
    val waitForRedirect: StateFlow<Boolean>
    fun login()
}

class SSOLoginViewModelImpl(
    viewModelContext: ViewModelContext,
    private val baseUrl: Url,
    private val ssoUrl: String,
    override val providerName: String?,
    private val onSuccess: () -> Unit,
) : SSOLoginViewModel, ViewModelContext by viewModelContext {
    override val addMatrixAccountState = MutableStateFlow<AddMatrixAccountState>(AddMatrixAccountState.None)
    override val waitForRedirect = MutableStateFlow(false)
    /**
     * The running login, if any; a new login cancels it, so only one coroutine waits for the
     * redirect token.
     */
    private var job: Job? = null

    override fun login() {
        job?.cancel()
        job = coroutineScope.launch {
            val redirect = di.get<MatrixMultiMessenger>().ssoLoginToken
            // Drops a token left over from an earlier attempt, so the wait below only takes one
            // that arrives after the browser opens.
            redirect.value = null
            addMatrixAccountState.value = AddMatrixAccountState.None
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the browser start from a Context that is not an
                // activity.
                di.get<Context>().startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(ssoUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (exception: ActivityNotFoundException) {
                // When no app can open the URL, the exception's message or the generic error text
                // becomes the failure, and no wait starts.
                addMatrixAccountState.value = exception.toFailure(di.get())
                return@launch
            }
            waitForRedirect.value = true
            // Suspends with no time limit until a token is set; a new login or the end of the
            // scope cancels the wait.
            val token = redirect.filterNotNull().first()
            // Consumed at once so the same token cannot start a second login.
            redirect.value = null
            waitForRedirect.value = false
            addMatrixAccountState.value = AddMatrixAccountState.Connecting
            addMatrixAccountState.value = matrixMessenger.loginWithToken(baseUrl, token)
                .fold({ onSuccess(); AddMatrixAccountState.Success }, { it.toFailure(di.get()) })
        }
    }
}

/** Asks before [userId] is logged out and its data deleted from this device. */
interface RemoveMatrixAccountViewModel {
    val userId: UserId
    val removing: StateFlow<Boolean>
    val error: StateFlow<String?>
    fun remove()
    fun cancel()
}

class RemoveMatrixAccountViewModelImpl(
    viewModelContext: ViewModelContext,
    override val userId: UserId,
    private val onClose: () -> Unit,
) : RemoveMatrixAccountViewModel, ViewModelContext by viewModelContext {
    override val removing = MutableStateFlow(false)
    override val error = MutableStateFlow<String?>(null)

    override fun remove() {
        // A second tap while a removal is running is ignored.
        if (removing.value) return
        removing.value = true
        coroutineScope.launch {
            // On success onClose closes the dialog; on failure the dialog stays open with the
            // error. removing returns to false either way.
            matrixMessenger.removeAccount(userId)
                .onSuccess { onClose() }
                .onFailure { error.value = it.message ?: di.get<I18nView>().anErrorHasOccurred() }
            removing.value = false
        }
    }

    override fun cancel() = onClose()
}

/** The accounts whose first sync has not ended yet. */
interface MatrixClientInitializationViewModel {
    val initializingAccounts: StateFlow<List<UserId>>
}

class MatrixClientInitializationViewModelImpl(
    viewModelContext: ViewModelContext,
) : MatrixClientInitializationViewModel, ViewModelContext by viewModelContext {
    private val synced = MutableStateFlow(setOf<UserId>())
    /**
     * Loaded accounts not yet in synced, in client order. The flow starts with all loaded accounts
     * so that none looks ready before the combine first runs.
     */
    override val initializingAccounts = combine(matrixMessenger.clients, synced) { clients, done ->
        clients.keys.filter { it !in done }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, matrixMessenger.clients.value.keys.toList())

    init {
        // Used only inside the collector, so each client gets one watcher even though clients
        // emits again whenever accounts change.
        val watched = mutableSetOf<UserId>()
        coroutineScope.launch {
            matrixMessenger.clients.collect { clients ->
                clients.values.filter { watched.add(it.userId) }.forEach { client ->
                    launch {
                        // TIMEOUT and ERROR also end the wait, so an account that cannot sync
                        // still leaves the list.
                        client.syncState.first { it == SyncState.RUNNING || it == SyncState.TIMEOUT || it == SyncState.ERROR }
                        synced.update { it + client.userId }
                    }
                }
            }
        }
    }
}

/** The accounts that could not be loaded from their store: try again, or remove them. */
interface MatrixClientInitializationFailureViewModel {
    val failures: StateFlow<Map<UserId, String>>
    fun retry()
    fun removeAccount(userId: UserId)
}

class MatrixClientInitializationFailureViewModelImpl(
    viewModelContext: ViewModelContext,
) : MatrixClientInitializationFailureViewModel, ViewModelContext by viewModelContext {
    /**
     * The messenger's own flow, so a retry or a removal shows up here without any copying.
     */
    override val failures = matrixMessenger.initializationFailures

    override fun retry() {
        // Runs matrixMessenger.init again in this view model's scope; the outcome shows only
        // through failures.
        coroutineScope.launch { matrixMessenger.init() }
    }

    override fun removeAccount(userId: UserId) {
        coroutineScope.launch { matrixMessenger.removeAccount(userId) }
    }
}
