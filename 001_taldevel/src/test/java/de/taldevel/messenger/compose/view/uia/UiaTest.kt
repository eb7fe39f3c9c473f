package de.taldevel.messenger.compose.view.uia

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.connecting.RegisterNewAccount
import de.taldevel.stubs.homeserver.Homeserver
import de.taldevel.tammy.tammyConfiguration
import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerConfiguration
import de.taldevel.trixnity.messenger.multi.singleModeMatrixMessenger
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.connecting.RegisterMatrixAccountViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaRouter
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiBaseClient
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.UserId
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

/** Registration (CA4) and the UIA steps (UI1–UI6) against the homeserver stand-in, as a user goes through them. */
@RunWith(RobolectricTestRunner::class)
class UiaTest {
    @get:Rule
    val compose = createComposeRule()

    private var server: Homeserver? = null
    private var messenger: MatrixMessenger? = null

    @After
    fun stop() {
        messenger?.close()
        server?.stop()
    }

    private fun start(registrationTokens: Set<String> = setOf()): MatrixMessenger {
        server = Homeserver(port = 0, registrationTokens = registrationTokens).start()
        val configuration = MatrixMultiMessengerConfiguration().apply {
            tammyConfiguration()(this)
            platformModule = module { single<Context> { ApplicationProvider.getApplicationContext() } }
        }
        val root = Files.createTempDirectory("messenger").toOkioPath()
        return runBlocking { singleModeMatrixMessenger(MatrixMultiMessenger(root, FileSystem.SYSTEM, configuration)).first() }
            .also { messenger = it }
    }

    private fun MatrixMessenger.viewModelContext() = ViewModelContextImpl(DefaultComponentContext(LifecycleRegistry()), di)

    private fun MatrixMessenger.show(content: @Composable () -> Unit) =
        compose.setContent { CompositionLocalProvider(DI provides di) { MaterialTheme { content() } } }

    /** Waits while the main looper runs what the server's answers resume. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        condition()
    }

    private fun waitForText(text: String, shown: Boolean = true) =
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    private val passwordField = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)

    /** Fills in the registration form and picks [way] of the ways the server offers. */
    private fun MatrixMessenger.registerUntilStep(name: String, way: String) {
        val viewModel = RegisterMatrixAccountViewModelImpl(viewModelContext(), server!!.baseUrl, onBack = {})
        show { RegisterNewAccount(viewModel) }
        compose.onNodeWithText("Username").performTextInput(name)
        compose.onNode(passwordField).performTextInput("secret")
        compose.onNodeWithText("Register").performClick()
        waitForText("Choose how to confirm:")
        compose.onNodeWithText(way).performClick()
    }

    private fun MatrixMessenger.awaitAccount(name: String): UserId {
        waitFor { clients.value.keys.any { it.full.startsWith("@$name:") } }
        waitForText("Confirm This Action", shown = false)
        val userId = clients.value.keys.single { it.full.startsWith("@$name:") }
        // the server knows the account with its password
        val api = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(Url(server!!.baseUrl)))
        runBlocking { api.authentication.login(IdentifierType.User(name), "secret").getOrThrow() }
        return userId
    }

    @Test
    fun registerWithTheDummyStep() {
        val messenger = start()
        messenger.registerUntilStep("carol", "No further details")
        messenger.awaitAccount("carol")
    }

    @Test
    fun registerWithARegistrationToken() {
        val messenger = start(registrationTokens = setOf("t0ken"))
        messenger.registerUntilStep("erin", "Registration token")
        waitForText("Enter Your Registration Token")
        waitForText("Choose how to confirm:", shown = false)
        compose.onNodeWithText("Registration token").performTextInput("wrong")
        compose.onNodeWithText("Next").performClick()
        waitForText("Invalid registration token")
        assertTrue(messenger.clients.value.isEmpty())
        compose.onNodeWithText("wrong").performTextReplacement("t0ken")
        compose.onNodeWithText("Next").performClick()
        messenger.awaitAccount("erin")
    }

    @Test
    fun confirmDeletingAnotherDeviceWithThePassword() {
        val messenger = start()
        val baseUrl = Url(server!!.baseUrl)
        val other = MatrixClientServerApiClientImpl(MatrixClientServerApiBaseClient(baseUrl))
        val (client, otherDevice) = runBlocking {
            (other.authentication.register("dave", "secret").getOrThrow() as UIA.Step)
                .authenticate(AuthenticationRequest.Dummy).getOrThrow()
            messenger.login(baseUrl, "dave", "secret").getOrThrow() to
                other.authentication.login(IdentifierType.User("dave"), "secret").getOrThrow().deviceId
        }
        val router = UiaRouter(messenger.viewModelContext())
        messenger.show { UiaSwitch(router.stack) }
        val deletion = CoroutineScope(Dispatchers.Main).async {
            router.run(client.api, description = "Delete $otherDevice", username = "dave") {
                client.api.devices.deleteDevice(otherDevice)
            }
        }
        waitForText("Delete $otherDevice")
        compose.onNodeWithText("Next").performClick()
        waitForText("Confirm with Your Password")
        compose.onNodeWithText("dave").assertExists()
        compose.onNode(passwordField).performTextInput("wrong")
        compose.onNodeWithText("Next").performClick()
        waitForText("Invalid username or password")
        compose.onNode(passwordField).performTextReplacement("secret")
        compose.onNodeWithText("Next").performClick()
        waitFor { deletion.isCompleted }
        waitForText("Confirm with Your Password", shown = false)
        assertTrue(deletion.getCompleted().isSuccess)
        val devices = runBlocking { client.api.devices.getDevices().getOrThrow() }.map { it.deviceId }
        assertTrue(client.deviceId in devices && otherDevice !in devices)
    }
}
