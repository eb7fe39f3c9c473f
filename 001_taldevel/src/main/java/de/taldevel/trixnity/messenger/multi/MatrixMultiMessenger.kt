package de.taldevel.trixnity.messenger.multi

import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolderImpl
import de.taldevel.trixnity.messenger.settings.FileSystemSettingsStorage
import de.taldevel.trixnity.messenger.util.SharedContent
import de.taldevel.trixnity.messenger.util.RootPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import java.util.UUID

/** The configuration of the app with several profiles; [platformModule] brings what the platform provides. */
class MatrixMultiMessengerConfiguration : MatrixMessengerConfiguration() {
    var platformModule: Module = module { }

    /** One profile, made and opened at once, without choosing or creating profiles. */
    var singleProfileMode: Boolean = false
}

@Serializable
data class MatrixMultiMessengerProfileSettings(val displayName: String)

/** The profiles of the app, each a messenger with its own accounts and settings. */
interface ProfileManager {
    val profiles: StateFlow<Map<String, MatrixMultiMessengerProfileSettings>>
    val activeProfile: StateFlow<String?>
    suspend fun createProfile(displayName: String): String
    suspend fun selectProfile(profileId: String)
    suspend fun closeProfile()
    suspend fun deleteProfile(profileId: String)
}

/**
 * The profiles under [rootPath] and the messenger of the one that is open. Each messenger gets its
 * own Koin with the app's modules and its profile's folder, settings and accounts.
 */
class MatrixMultiMessenger(
    private val rootPath: Path,
    private val fileSystem: FileSystem,
    val configuration: MatrixMultiMessengerConfiguration,
) : ProfileManager {
    private val mutex = Mutex()
    private val profilesFile = rootPath / "profiles.json"

    /** The app-wide Koin, for what is shown before a profile is open. */
    val di: Koin = koinApplication { modules(baseModule(RootPath(rootPath))) }.koin

    private val _profiles = MutableStateFlow<Map<String, MatrixMultiMessengerProfileSettings>>(mapOf())
    override val profiles: StateFlow<Map<String, MatrixMultiMessengerProfileSettings>> = _profiles.asStateFlow()
    private val _activeProfile = MutableStateFlow<String?>(null)
    override val activeProfile: StateFlow<String?> = _activeProfile.asStateFlow()
    private val _activeMatrixMessenger = MutableStateFlow<MatrixMessenger?>(null)
    val activeMatrixMessenger: StateFlow<MatrixMessenger?> = _activeMatrixMessenger.asStateFlow()
    val profileManager: ProfileManager get() = this

    /** The login token of the last SSO redirect to the app (`<appId>://sso?loginToken=`), until a login takes it. */
    val ssoLoginToken = MutableStateFlow<String?>(null)

    /** The account and room of the last tapped notification, until the main screen opens it. */
    val roomToOpen = MutableStateFlow<Pair<UserId, RoomId>?>(null)

    /** What another app shared into this one last, until the main screen takes it. */
    val sharedContent = MutableStateFlow<SharedContent?>(null)

    @Serializable
    private data class Stored(
        val profiles: Map<String, MatrixMultiMessengerProfileSettings> = mapOf(),
        val active: String? = null,
    )

    /** Reads the profiles and opens the one that was open last. */
    suspend fun init() {
        val stored = mutex.withLock {
            if (!fileSystem.exists(profilesFile)) return
            Json.decodeFromString(Stored.serializer(), fileSystem.read(profilesFile) { readUtf8() })
        }
        _profiles.value = stored.profiles
        stored.active?.let { if (it in stored.profiles && _activeProfile.value == null) selectProfile(it) }
    }

    override suspend fun createProfile(displayName: String): String {
        val profileId = UUID.randomUUID().toString()
        _profiles.value += profileId to MatrixMultiMessengerProfileSettings(displayName)
        save()
        return profileId
    }

    override suspend fun selectProfile(profileId: String) {
        require(profileId in _profiles.value) { "unknown profile $profileId" }
        closeProfile()
        val messenger = MatrixMessenger(
            koinApplication { modules(baseModule(RootPath(rootPath / "profiles" / profileId))) }.koin
        )
        messenger.di.declare(messenger)
        messenger.init()
        _activeProfile.value = profileId
        _activeMatrixMessenger.value = messenger
        save()
    }

    override suspend fun closeProfile() {
        _activeMatrixMessenger.value?.close()
        _activeMatrixMessenger.value = null
        _activeProfile.value = null
        save()
    }

    override suspend fun deleteProfile(profileId: String) {
        if (_activeProfile.value == profileId) closeProfile()
        _profiles.value -= profileId
        fileSystem.deleteRecursively(rootPath / "profiles" / profileId)
        save()
    }

    private suspend fun save() = mutex.withLock {
        fileSystem.createDirectories(rootPath)
        fileSystem.write(profilesFile) {
            writeUtf8(Json.encodeToString(Stored.serializer(), Stored(_profiles.value, _activeProfile.value)))
        }
    }

    private fun baseModule(profileRoot: RootPath) = listOf(
        module {
            single<MatrixMessengerConfiguration> { configuration }
            single { this@MatrixMultiMessenger }
            single { profileRoot }
            single { fileSystem }
            single<MatrixMessengerSettingsHolder> {
                MatrixMessengerSettingsHolderImpl(FileSystemSettingsStorage(profileRoot.settings, fileSystem))
            }
        },
        configuration.platformModule,
    ) + configuration.modules
}

/** The messenger of the one profile of an app without profile choice; the profile is made if missing. */
fun singleModeMatrixMessenger(matrixMultiMessenger: MatrixMultiMessenger): Flow<MatrixMessenger> = flow {
    matrixMultiMessenger.init()
    if (matrixMultiMessenger.activeProfile.value == null) {
        val profileId = matrixMultiMessenger.profiles.value.keys.firstOrNull()
            ?: matrixMultiMessenger.createProfile("default")
        matrixMultiMessenger.selectProfile(profileId)
    }
    emitAll(matrixMultiMessenger.activeMatrixMessenger.filterNotNull())
}
