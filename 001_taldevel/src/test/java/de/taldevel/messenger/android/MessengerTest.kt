package de.taldevel.messenger.android

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.taldevel.stubs.homeserver.Homeserver
import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.media.okio.OkioMediaStore
import net.alvetra.trixnity.client.store.repository.room.TrixnityRoomDatabase
import net.alvetra.trixnity.client.store.repository.room.createRoomRepositoriesModule
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Rule
import org.robolectric.android.controller.ServiceController
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds

/**
 * The app as a user meets it, for the tests of an area: the homeserver stand-in, the service and
 * [MessengerActivity] with an open profile, and the steps every test takes.
 */
abstract class MessengerTest(registrationTokens: Set<String> = setOf()) {
    @get:Rule
    val compose = createEmptyComposeRule()
    val server = Homeserver(port = 0, registrationTokens = registrationTokens).start()
    private var service: ServiceController<MatrixMultiMessengerService>? = null
    var scenario: ActivityScenario<MessengerActivity>? = null
    private val clients = mutableListOf<MatrixClient>()

    @After
    fun stopApp() {
        clients.forEach { it.close() }
        scenario?.close()
        service?.destroy()
        server.stop()
    }

    /** The app as it starts: the service and the activity, which shows the profiles. */
    fun launch(): MatrixMultiMessenger {
        service = MessengerHost.startService()
        scenario = ActivityScenario.launch(MessengerActivity::class.java)
        val multi = (service!!.get().onBind(null) as MatrixMultiMessengerService.LocalBinder).matrixMultiMessenger
        waitFor { multi.value != null }
        return multi.value!!
    }

    /** The app with an open profile and no account yet: the connecting wizard shows. */
    fun start(): MatrixMessenger {
        val multi = launch()
        runBlocking { multi.run { selectProfile(createProfile("test")) } }
        return multi.activeMatrixMessenger.value!!
    }

    /** Registers [names] and starts the app logged in with each; the room list shows. */
    fun startLoggedIn(vararg names: String): MatrixMessenger {
        names.forEach(::register)
        val messenger = start()
        runBlocking { names.forEach { messenger.login(Url(server.baseUrl), it, "secret").getOrThrow() } }
        waitFor { messenger.clients.value.size == names.size }
        return messenger
    }

    /** Waits while the main looper runs (the view models' coroutines run there). */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        compose.waitForIdle()
        condition()
    }

    fun waitForText(text: String) = waitFor {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A client of [name] of its own (another device), with its own store, syncing. */
    fun client(name: String): MatrixClient {
        val dir = Files.createTempDirectory(name)
        val database = Room.databaseBuilder<TrixnityRoomDatabase>(ApplicationProvider.getApplicationContext<Context>(), "$dir/db")
            .setDriver(BundledSQLiteDriver())
        return runBlocking {
            MatrixClient.login(
                Url(server.baseUrl), IdentifierType.User(name), "secret", createRoomRepositoriesModule(database),
                OkioMediaStore(dir.toOkioPath()),
            ) { syncTimeout = 1.seconds }.getOrThrow()
        }.also {
            clients += it
            it.startSync()
        }
    }

    fun api() = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(Url(server.baseUrl)))

    /** The client-server API as [name], another user or device that the test drives directly. */
    fun apiOf(name: String) = api().apply {
        baseClient.accessToken.value = runBlocking { authentication.login(IdentifierType.User(name), "secret").getOrThrow().accessToken }
    }

    fun register(name: String) = runBlocking {
        (api().authentication.register(name, "secret").getOrThrow() as UIA.Step)
            .authenticate(AuthenticationRequest.Dummy).getOrThrow()
    }
}
