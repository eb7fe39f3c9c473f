/*
 * Wraps one Matrix account. The companion's login, loginWith and fromStore build the API client
 * and a Koin application from the given repositories module, write or read the account entry, and
 * pass both to the private constructor. The constructor wires the crypto, room, verification, user
 * and media services over one shared EntryRepository. startSync runs a loop in the client's own
 * scope around syncOnce, which, under a mutex, pushes each sync answer through those services in a
 * fixed order before saving the next batch token. The state flows let observers follow sync, login
 * and profile, and stopSync, logout and close end the loop.
 */
package net.alvetra.trixnity.client

import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.alvetra.trixnity.client.crypto.KeyBackupService
import net.alvetra.trixnity.client.crypto.MegolmService
import net.alvetra.trixnity.client.crypto.OlmService
import net.alvetra.trixnity.client.key.CrossSigningService
import net.alvetra.trixnity.client.media.MediaService
import net.alvetra.trixnity.client.media.MediaStore
import net.alvetra.trixnity.client.room.RoomService
import net.alvetra.trixnity.client.store.AccountRepository
import net.alvetra.trixnity.client.store.EntryRepository
import net.alvetra.trixnity.client.store.repository.room.RoomAccount
import net.alvetra.trixnity.client.user.UserService
import net.alvetra.trixnity.client.verification.VerificationService
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.authentication.Login
import net.alvetra.trixnity.clientserverapi.model.sync.Sync
import net.alvetra.trixnity.core.ErrorResponse
import net.alvetra.trixnity.core.MatrixServerException
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.serialization.createMatrixJson
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

/**
 * syncOnce sets INITIAL_SYNC while the stored account has no batch token and RUNNING otherwise.
 * The loop sets TIMEOUT on the first failure in a row and ERROR from the second on. STOPPED
 * follows stopSync, a refused token or logout.
 */
enum class SyncState { INITIAL_SYNC, STARTED, RUNNING, TIMEOUT, ERROR, STOPPED }

enum class LoginState { LOGGED_IN, LOGGED_OUT }

/** What a login answered: the account and its device. */
data class LoginInfo(val userId: UserId, val deviceId: String, val accessToken: String)

/**
 * Keeps user, device and access token of a login answer; loginWith puts the token on the API
 * client for all later requests.
 */
val Login.Response.loginInfo: LoginInfo get() = LoginInfo(userId, deviceId, accessToken)

/**
 * One Matrix account on this device: its API client, its store, the sync loop that keeps rooms,
 * timelines, members and account data, the end-to-end encryption, and the services the messenger uses.
 */
class MatrixClient private constructor(
    val userId: UserId,
    val deviceId: String,
    val baseUrl: Url,
    val api: MatrixClientServerApiClientImpl,
    private val koinApplication: KoinApplication,
    val mediaStore: MediaStore,
    val configuration: MatrixClientConfiguration,
) {
    /**
     * Both repositories come from this client's own Koin application, so they work on the store
     * chosen by the repositories module given at login or restore.
     */
    private val accountRepository = koinApplication.koin.get<AccountRepository>()
    private val entryRepository = koinApplication.koin.get<EntryRepository>()
    /**
     * The SupervisorJob keeps a failing child, such as a task of the verification service that
     * shares this scope, from cancelling the sync loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Serializes syncOnce, so the loop and a direct call never process two answers at once or save
     * batch tokens out of order.
     */
    private val syncMutex = Mutex()
    private var syncJob: Job? = null

    private val _syncState = MutableStateFlow(SyncState.STOPPED)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()
    /**
     * Starts as LOGGED_IN and becomes LOGGED_OUT after logout or when a sync is refused with
     * UNKNOWN_TOKEN.
     */
    private val _loginState = MutableStateFlow(LoginState.LOGGED_IN)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()
    private val _displayName = MutableStateFlow<String?>(null)
    val displayName: StateFlow<String?> = _displayName.asStateFlow()
    private val _avatarUrl = MutableStateFlow<String?>(null)
    val avatarUrl: StateFlow<String?> = _avatarUrl.asStateFlow()

    /**
     * All services decode with the Json of the API client, made by createMatrixJson in createApi.
     */
    val json = api.baseClient.json
    val olm = OlmService(userId, deviceId, api, entryRepository, json)
    /**
     * The lambda refers to room, which is declared below. It is only evaluated when the Megolm
     * service calls it, by which time room is assigned.
     */
    val megolm = MegolmService(userId, deviceId, olm, entryRepository, json) { room.currentState(it).values }
    val room: RoomService = RoomService(userId, api, entryRepository, json, configuration, megolm)
    val crossSigning = CrossSigningService(userId, deviceId, api, olm, entryRepository, json)
    /**
     * Each session restored from the backup triggers a decryption retry for the events of that
     * room that waited for it.
     */
    val keyBackup = KeyBackupService(api, olm, megolm, entryRepository, json) { roomId, sessionId ->
        room.retryDecryption(roomId, sessionId)
    }
    val verification = VerificationService(userId, deviceId, api, olm, crossSigning, keyBackup, room, json, scope)
    val user = UserService(userId, api, room)
    val media = MediaService(api, mediaStore)

    /** Starts the sync loop, which runs until [stopSync], [logout] or [close]. */
    fun startSync() {
        // A second call while the loop runs would start a competing loop, so it returns instead.
        if (syncJob?.isActive == true) return
        syncJob = scope.launch {
            var failures = 0
            while (isActive) {
                // Long-polls for up to syncTimeout: 30000 ms with the default, 1000 ms with the
                // messenger's one-second setting.
                val result = syncOnce(configuration.syncTimeout.inWholeMilliseconds)
                // A success resets the count, so the backoff starts again at 500 ms after the next
                // error.
                if (result.isSuccess) failures = 0
                else {
                    val error = result.exceptionOrNull()
                    // An unknown token cannot succeed on retry, so the loop ends for good and the
                    // client reports itself logged out.
                    if (error is MatrixServerException && error.errorResponse.errcode == ErrorResponse.UNKNOWN_TOKEN) {
                        _loginState.value = LoginState.LOGGED_OUT
                        _syncState.value = SyncState.STOPPED
                        break
                    }
                    // Backoff example: the first failure gives TIMEOUT and 500 ms, the second
                    // ERROR and 1000 ms, and from the tenth on the cap holds it at 5000 ms.
                    _syncState.value = if (++failures > 1) SyncState.ERROR else SyncState.TIMEOUT
                    delay((failures * 500L).coerceAtMost(5_000L))
                }
            }
        }
    }

    suspend fun stopSync() {
        // Waits until the loop job has ended before reporting STOPPED.
        syncJob?.cancelAndJoin()
        syncJob = null
        _syncState.value = SyncState.STOPPED
    }

    /** One sync request and what follows from its answer. */
    suspend fun syncOnce(timeout: Long = 0): Result<Unit> = syncMutex.withLock {
        runCatching {
            // Without a stored account there is no token to continue from; the
            // IllegalStateException ends up inside the Result.
            val account = checkNotNull(accountRepository.get()) { "account not in store" }
            _syncState.value = if (account.syncBatchToken == null) SyncState.INITIAL_SYNC else SyncState.RUNNING
            // A null batch token asks for a full initial sync; timeout 0 makes the server answer
            // at once.
            val response = api.sync.sync(account.syncBatchToken, timeout, account.filterId).getOrThrow()
            // Olm goes first because room keys arrive encrypted in to-device events; later steps
            // only see its processed events.
            val toDevice = olm.processSync(response)
            val roomKeys = megolm.processRoomKeys(toDevice)
            // The room service gets the answer with the raw to-device list replaced by the events
            // Olm produced.
            room.processSync(response.copy(toDevice = Sync.Response.Events(toDevice.map { it.event })))
            // Retried after processSync, so that events of this same batch are already in the
            // timeline when their keys arrive.
            roomKeys.forEach { (roomId, sessionId) -> room.retryDecryption(roomId, sessionId) }
            verification.process(toDevice)
            // Backup upload and trust update have their own runCatching, so their failure neither
            // fails the sync nor holds back the batch token.
            runCatching { keyBackup.upload() }
            runCatching { verification.updateOwnTrust() }
            // The token is saved last. If any step above throws, the next sync asks again from the
            // old token and the batch is processed once more.
            accountRepository.save(account.copy(syncBatchToken = response.nextBatch))
            _syncState.value = SyncState.RUNNING
        }
    }

    /** Own display name and avatar, from the server. */
    suspend fun loadProfile(): Result<Unit> = runCatching {
        val profile = api.users.getProfile(userId).getOrThrow()
        // The flows change even when no account is stored; the stored copy is updated only when
        // one exists.
        _displayName.value = profile.displayName
        _avatarUrl.value = profile.avatarUrl
        accountRepository.get()?.let {
            accountRepository.save(it.copy(displayName = profile.displayName, avatarUrl = profile.avatarUrl))
        }
    }

    /**
     * The flow changes only after the server accepted the name; the stored account copy is left as
     * is until the next loadProfile.
     */
    suspend fun setDisplayName(displayName: String?): Result<Unit> =
        api.users.setDisplayName(userId, displayName).onSuccess { _displayName.value = displayName }

    suspend fun setAvatarUrl(avatarUrl: String?): Result<Unit> =
        api.users.setAvatarUrl(userId, avatarUrl).onSuccess { _avatarUrl.value = avatarUrl }

    /** Logs the device out at the server and deletes the store. */
    suspend fun logout(): Result<Unit> = runCatching {
        // Stops the loop first so no sync runs against a store that is about to be deleted.
        stopSync()
        api.authentication.logout().onFailure {
            // UNKNOWN_TOKEN means the server no longer knows this device, so logout goes on. Any
            // other failure is rethrown and leaves the store and login state untouched.
            if (it !is MatrixServerException || it.errorResponse.errcode != ErrorResponse.UNKNOWN_TOKEN) throw it
        }
        clearStore()
        _loginState.value = LoginState.LOGGED_OUT
    }

    /** Deletes everything this client keeps locally. */
    suspend fun clearStore() {
        entryRepository.deleteAll()
        mediaStore.clearCache()
        room.clear()
    }

    fun close() {
        // Cancels the loop and every task in the scope, then closes the store's Koin application.
        // syncState is not changed here, so callers that want STOPPED call stopSync first, as the
        // messenger test does.
        scope.cancel()
        koinApplication.close()
    }

    /**
     * Restores without a request: the profile from the stored copy, then Olm and the rooms from
     * the store.
     */
    private suspend fun loadFromStore(account: RoomAccount) {
        _displayName.value = account.displayName
        _avatarUrl.value = account.avatarUrl
        olm.start()
        room.loadFromStore()
    }

    companion object {
        /** Logs in with a password. */
        suspend fun login(
            baseUrl: Url,
            identifier: IdentifierType,
            password: String,
            repositoriesModule: Module,
            mediaStore: MediaStore,
            initialDeviceDisplayName: String? = null,
            configuration: MatrixClientConfiguration.() -> Unit = {},
        ): Result<MatrixClient> = loginWith(baseUrl, repositoriesModule, mediaStore, configuration) { api ->
            api.authentication.login(identifier, password, initialDeviceDisplayName = initialDeviceDisplayName)
                .map { it.loginInfo }
        }

        /** Creates the client from what [getLoginInfo] got from the server, e.g. a registration. */
        suspend fun loginWith(
            baseUrl: Url,
            repositoriesModule: Module,
            mediaStore: MediaStore,
            configuration: MatrixClientConfiguration.() -> Unit = {},
            getLoginInfo: suspend (MatrixClientServerApiClientImpl) -> Result<LoginInfo>,
        ): Result<MatrixClient> = runCatching {
            // The caller's block edits the defaults; the messenger test, for example, sets
            // syncTimeout to one second.
            val config = MatrixClientConfiguration().apply(configuration)
            val api = createApi(baseUrl, config)
            // getLoginInfo may be a password login or another flow such as a registration; its
            // failure ends loginWith with that exception.
            val info = getLoginInfo(api).getOrThrow()
            // The token is set before any authorized call the new client makes.
            api.baseClient.accessToken.value = info.accessToken
            val koin = koinApplication { modules(repositoriesModule) }
            // A new account starts with no batch token and no filter, so its first sync is an
            // initial one.
            val account = RoomAccount(
                baseUrl = baseUrl.toString(), userId = info.userId.full, deviceId = info.deviceId,
                accessToken = info.accessToken, syncBatchToken = null, filterId = null,
                displayName = null, avatarUrl = null,
            )
            koin.koin.get<AccountRepository>().save(account)
            // olm.start runs before any sync. The Result of loadProfile is dropped, so a failed
            // profile fetch does not fail the login.
            MatrixClient(info.userId, info.deviceId, baseUrl, api, koin, mediaStore, config).also {
                it.olm.start()
                it.loadProfile()
            }
        }

        /** The client of the account in the store, or null when the store holds none. */
        suspend fun fromStore(
            repositoriesModule: Module,
            mediaStore: MediaStore,
            configuration: MatrixClientConfiguration.() -> Unit = {},
        ): Result<MatrixClient?> = runCatching {
            val koin = koinApplication { modules(repositoriesModule) }
            val account = koin.koin.get<AccountRepository>().get()
            // Without an account or token, the Koin application is closed again and null is
            // answered instead of an error.
            if (account?.accessToken == null) {
                koin.close()
                return@runCatching null
            }
            val config = MatrixClientConfiguration().apply(configuration)
            val api = createApi(Url(account.baseUrl), config)
            api.baseClient.accessToken.value = account.accessToken
            MatrixClient(
                UserId(account.userId), account.deviceId, Url(account.baseUrl), api, koin, mediaStore, config,
            ).also { it.loadFromStore(account) }
        }

        /**
         * A configured engine is passed on; otherwise the base client is built without one.
         */
        private fun createApi(baseUrl: Url, config: MatrixClientConfiguration) = MatrixClientServerApiClientImpl(
            config.httpClientEngine?.let { MatrixClientServerApiBaseClient(baseUrl, createMatrixJson(), engine = it) }
                ?: MatrixClientServerApiBaseClient(baseUrl, createMatrixJson())
        )
    }
}
