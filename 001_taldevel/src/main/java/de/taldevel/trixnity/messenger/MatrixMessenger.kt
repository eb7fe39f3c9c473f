/*
 * Keeps the Matrix clients of one profile, keyed by user id, along with the accounts that failed
 * to load. init rebuilds clients from the account list in the profile's settings. addAccount logs
 * in, creates a store and records the account there, and removeAccount logs out and deletes it.
 * These three hold one mutex, so they never interleave. startSync, stopSync and close act on
 * whatever map is current and do not take the mutex.
 */
package de.taldevel.trixnity.messenger

import de.taldevel.trixnity.messenger.util.RootPath
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.Url
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.client.LoginInfo
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.MatrixClientConfiguration
import net.alvetra.trixnity.client.loginInfo
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.authentication.LoginType
import net.alvetra.trixnity.core.model.UserId
import okio.FileSystem
import org.koin.core.Koin

private val log = KotlinLogging.logger { }

/**
 * The messenger of one profile: its accounts, each a [MatrixClient] with its own store and media
 * store, kept in the profile's settings so that they come back when the app starts again.
 */
class MatrixMessenger(val di: Koin) {
    private val settings = di.get<MatrixMessengerSettingsHolder>()
    private val rootPath = di.get<RootPath>()
    private val fileSystem = di.get<FileSystem>()
    private val mutex = Mutex()
    private val _clients = MutableStateFlow<Map<UserId, MatrixClient>>(mapOf())

    /** The clients of this profile's accounts. */
    val clients: StateFlow<Map<UserId, MatrixClient>> = _clients.asStateFlow()
    /**
     * An entry is added when loading an account fails, and dropped when a later init loads it or
     * the account is removed.
     */
    private val _initializationFailures = MutableStateFlow<Map<UserId, String>>(mapOf())

    /** The accounts that [init] could not load, with the reason. */
    val initializationFailures: StateFlow<Map<UserId, String>> = _initializationFailures.asStateFlow()

    /** Loads the settings and the accounts that the profile holds, and starts their sync. */
    suspend fun init() = mutex.withLock {
        settings.init()
        // Accounts already in clients are skipped, so a second init retries only the rest: with A
        // loaded and B failed, it tries B alone.
        settings.value.accounts.keys.filter { it !in _clients.value }.forEach { userId ->
            runCatching {
                // fromStore may succeed with null when the store holds no account; checkNotNull
                // turns that into a failure carrying this message.
                val client = checkNotNull(
                    MatrixClient.fromStore(
                        di.get<CreateRepositoriesModule>().load(userId, null),
                        di.get<CreateMediaStore>()(userId),
                        ::configure,
                    ).getOrThrow()
                ) { "account $userId is not in its store" }
                _clients.update { it + (userId to client.also { c -> c.startSync() }) }
                _initializationFailures.update { it - userId }
            }.onFailure { error ->
                log.error(error) { "cannot load account $userId" }
                // The error is logged and recorded, and the loop goes on with the next account;
                // when the error has no message, toString is the reason.
                _initializationFailures.update { it + (userId to (error.message ?: error.toString())) }
            }
        }
    }

    /** Logs in with a password and adds the account. */
    suspend fun login(baseUrl: Url, username: String, password: String): Result<MatrixClient> =
        addAccount(baseUrl) { api ->
            api.authentication.login(
                IdentifierType.User(username), password,
                initialDeviceDisplayName = di.get<MatrixMessengerConfiguration>().appName,
            ).map { it.loginInfo }
        }

    /** Logs in with the token of an SSO redirect and adds the account. */
    suspend fun loginWithToken(baseUrl: Url, token: String): Result<MatrixClient> = addAccount(baseUrl) { api ->
        api.authentication.login(
            token = token,
            type = LoginType.TOKEN,
            initialDeviceDisplayName = di.get<MatrixMessengerConfiguration>().appName,
        ).map { it.loginInfo }
    }

    /**
     * Adds the account that [getLoginInfo] logs in (or registers) at [baseUrl]; an account that the
     * profile already has is refused with [AccountAlreadyExistsException].
     */
    suspend fun addAccount(
        baseUrl: Url,
        getLoginInfo: suspend (MatrixClientServerApiClientImpl) -> Result<LoginInfo>,
    ): Result<MatrixClient> = mutex.withLock {
        runCatching {
            val api = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(baseUrl))
            val info = getLoginInfo(api).getOrThrow()
            // For an account the profile already has, the session this login just created is
            // logged out with its own token, so only the existing client stays signed in.
            if (info.userId in _clients.value) {
                api.baseClient.accessToken.value = info.accessToken
                api.authentication.logout()
                throw AccountAlreadyExistsException(info.userId)
            }
            val createRepositoriesModule = di.get<CreateRepositoriesModule>()
            // A new store gets a fresh database key; when create returns null, the user's existing
            // store is loaded instead.
            val repositoriesModule = createRepositoriesModule.create(
                info.userId, createRepositoriesModule.generateDatabaseKey(),
            ) ?: createRepositoriesModule.load(info.userId, null)
            // The login already happened, so the client is built from the same info rather than
            // logging in again.
            val client = MatrixClient.loginWith(
                baseUrl, repositoriesModule, di.get<CreateMediaStore>()(info.userId), ::configure,
            ) { Result.success(info) }.getOrThrow()
            // Adds the user with empty per-account settings. Keys are written as full user-id
            // strings, the form the accounts getter parses.
            settings.update { current, _ ->
                current[MatrixMessengerSettings.ACCOUNTS] =
                    JsonObject(settings.value.accounts.mapKeys { it.key.full } + (info.userId.full to JsonObject(mapOf())))
            }
            _clients.update { it + (info.userId to client) }
            client.startSync()
            client
        }
    }

    /** Logs the account out and deletes its data from this device. */
    suspend fun removeAccount(userId: UserId): Result<Unit> = mutex.withLock {
        runCatching {
            // A failed logout is only logged: the client is still closed, and the account is still
            // dropped and deleted locally.
            _clients.value[userId]?.let { client ->
                client.logout().onFailure { log.warn(it) { "logout of $userId failed" } }
                client.close()
            }
            _clients.update { it - userId }
            _initializationFailures.update { it - userId }
            settings.update { current, _ ->
                current[MatrixMessengerSettings.ACCOUNTS] =
                    JsonObject(settings.value.accounts.mapKeys { it.key.full } - userId.full)
            }
            fileSystem.deleteRecursively(rootPath.forAccount(userId))
        }
    }

    fun startSync() = _clients.value.values.forEach { it.startSync() }

    suspend fun stopSync() = _clients.value.values.forEach { it.stopSync() }

    /**
     * Empties the map but leaves settings as they are, so a later init loads every account again.
     */
    fun close() {
        _clients.value.values.forEach { it.close() }
        _clients.value = mapOf()
    }

    /**
     * Applies the ConfigureMatrixClientConfiguration from Koin to a new client's configuration
     * when one is declared; otherwise the defaults stay.
     */
    private fun configure(configuration: MatrixClientConfiguration) {
        di.getOrNull<ConfigureMatrixClientConfiguration>()?.run { configuration.invoke() }
    }
}
