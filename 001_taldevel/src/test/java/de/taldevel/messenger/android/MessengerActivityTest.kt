/*
 * Drives a full start of the app under Robolectric. MessengerHost creates the messenger service,
 * MessengerActivity is launched, and the test reaches the multi-messenger through the service's
 * LocalBinder. The first run creates a profile through the UI, checks the configured app name and
 * logs in a user registered directly on the server. Activity and service are then torn down and
 * started again, and the profile and the account must come back without any new login.
 */
package de.taldevel.messenger.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import de.taldevel.stubs.homeserver.Homeserver
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** The start: activity, bound service, the app's configuration and what stays after a restart. */
@RunWith(RobolectricTestRunner::class)
class MessengerActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = Homeserver(port = 0).start()

    @After
    fun stop() = server.stop()

    /**
     * Reassigned on the restart, so messenger() always binds the service that is running now.
     */
    private lateinit var service: ServiceController<MatrixMultiMessengerService>

    /**
     * Binds again on each call and reads the current value. That value may be null while the
     * service is still loading, so callers read it inside waitUntil.
     */
    private fun messenger() = (service.get().onBind(null) as MatrixMultiMessengerService.LocalBinder)
        .matrixMultiMessenger.value

    @Test
    fun startsWithTheServiceShowsProfilesAndKeepsAccountsOverARestart() {
        service = MessengerHost.startService()
        var scenario = ActivityScenario.launch(MessengerActivity::class.java)
        // The prompt appears only after the activity has bound the service and loaded, which can
        // take a while; hence the long timeout.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Choose a name for the new profile").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Home")
        compose.onNodeWithText("Create").performClick()
        // waitForIdle inside the condition lets the main looper run the coroutines that create and
        // select the profile before the check.
        compose.waitUntil(30_000) { compose.waitForIdle(); messenger()?.activeMatrixMessenger?.value != null }
        val messenger = messenger()!!.activeMatrixMessenger.value!!
        assertEquals("Tammy", messenger.di.get<MatrixMessengerConfiguration>().appName)
        runBlocking {
            // Registration goes straight to the server: the first answer is a UIA step, finished
            // with the dummy stage, so the account exists before the messenger logs in.
            val api = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(Url(server.baseUrl)))
            (api.authentication.register("alice", "secret").getOrThrow() as UIA.Step)
                .authenticate(AuthenticationRequest.Dummy).getOrThrow()
            messenger.login(Url(server.baseUrl), "alice", "secret").getOrThrow()
        }

        // The order is activity, then service, then draining the main looper, so pending teardown
        // work finishes before the second service is created.
        scenario.close()
        service.destroy()
        ShadowLooper.idleMainLooper()
        service = MessengerHost.startService()
        scenario = ActivityScenario.launch(MessengerActivity::class.java)
        // Accounts are restored asynchronously; a non-empty client map without any login here
        // shows the account was kept across the restart.
        compose.waitUntil(30_000) { compose.waitForIdle(); messenger()?.activeMatrixMessenger?.value?.clients?.value?.isNotEmpty() == true }
        assertEquals("Home", messenger()!!.profiles.value.values.single().displayName)
        assertEquals("@alice:localhost", messenger()!!.activeMatrixMessenger.value!!.clients.value.keys.single().full)
        scenario.close()
        service.destroy()
    }
}
