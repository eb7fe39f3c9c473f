/*
 * Drives the messenger's Compose UI under Robolectric through registration and user-interactive
 * authentication steps against the server that MessengerTest provides. Two extension functions
 * carry the shared path: registerUntilStep fills the connecting wizard up to the choice of how to
 * confirm, and awaitAccount waits for the new client and then checks the password with the server.
 * The tests then drive the chosen step by screen text. Some steps are answered outside the UI, by
 * fetching a mail link printed to standard output or by posting the SSO confirmation form over
 * HTTP.
 */
package de.taldevel.messenger.compose.view.uia

import android.app.Application
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import de.taldevel.messenger.android.MessengerTest
import de.taldevel.messenger.compose.view.DI
import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.authentication.LoginType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL

/** Fills in the registration form that the connecting wizard opens and picks [way] of the ways the server offers. */
internal fun MessengerTest.registerUntilStep(name: String, way: String): MatrixMessenger {
    // The first text field takes the server URL, after which the wizard offers account creation.
    val messenger = start()
    compose.onNode(hasSetTextAction()).performTextInput(server.baseUrl)
    compose.onNodeWithText("Create a New Account").performClick()
    waitForText("Username")
    compose.onNodeWithText("Username").performTextInput(name)
    // The password field has no distinct text, so it is found by its Password semantics key.
    compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextInput("secret")
    compose.onNodeWithText("Register").performClick()
    // Clicks the option labelled [way] once the server's list of ways is shown.
    waitForText("Choose how to confirm:")
    compose.onNodeWithText(way).performClick()
    return messenger
}

/** The new account is the profile's and the server knows it with its password. */
internal fun MessengerTest.awaitAccount(messenger: MatrixMessenger, name: String) {
    // Polls until a client's full user ID begins with "@name:"; the colon keeps "carol" from
    // matching an ID such as "@carola:…".
    waitFor { messenger.clients.value.keys.any { it.full.startsWith("@$name:") } }
    // A fresh login with the password proves the server stored it; getOrThrow fails the test
    // otherwise.
    runBlocking { api().authentication.login(IdentifierType.User(name), "secret").getOrThrow() }
}

/** Registration with the steps of the UIA, from the connecting wizard. */
@RunWith(RobolectricTestRunner::class)
class UiaTest : MessengerTest() {
    private val passwordField = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)

    @Test
    fun registerWithTheDummyStep() {
        val messenger = registerUntilStep("carol", "No further details")
        awaitAccount(messenger, "carol")
    }

    @Test
    fun registerWithTheLinkOfAnEMail() {
        // Printed output is collected here and the confirmation link is read from it; autoflush
        // keeps the buffer current.
        val mails = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(mails, true))
        try {
            val messenger = registerUntilStep("frank", "E-mail address")
            waitForText("Confirm Your E-mail Address")
            compose.onNode(hasSetTextAction()).performTextInput("frank@example.org")
            compose.onNodeWithText("Send e-mail").performClick()
            waitForText("We sent a link to frank@example.org")
            compose.onNodeWithText("Next").performClick()
            // Pressing Next before the link is opened leaves the address unvalidated and the step
            // open.
            waitForText("The address has not been validated")
            // the user opens the link of the mail
            URL(Regex("http\\S+token=\\d+").find(mails.toString())!!.value).readText()
            // Once the link's token has been fetched, Next completes the step.
            compose.onNodeWithText("Next").performClick()
            awaitAccount(messenger, "frank")
        } finally {
            // Restored in finally, even when the test fails, so later output goes to the console
            // again.
            System.setOut(out)
        }
    }

    @Test
    fun confirmDeletingAnotherDeviceWithThePassword() {
        val messenger = startLoggedIn("dave")
        val client = messenger.clients.value.values.single()
        // A second login creates the device that the UIA step will delete.
        val otherDevice = runBlocking { api().authentication.login(IdentifierType.User("dave"), "secret").getOrThrow().deviceId }
        // The router is built directly on a fresh lifecycle, and its stack is shown through
        // UiaSwitch without the wizard.
        val router = UiaRouter(ViewModelContextImpl(DefaultComponentContext(LifecycleRegistry()), messenger.di))
        scenario!!.onActivity { it.setContent { CompositionLocalProvider(DI provides messenger.di) { UiaSwitch(router.stack) } } }
        // router.run suspends until the user finishes the steps, so it runs on Main in a coroutine
        // while the test drives the screen; its Result is checked once it completes.
        val deletion = CoroutineScope(Dispatchers.Main).async {
            router.run(client.api, description = "Delete $otherDevice", username = "dave") {
                client.api.devices.deleteDevice(otherDevice)
            }
        }
        waitForText("Delete $otherDevice")
        compose.onNodeWithText("Next").performClick()
        waitForText("Confirm with Your Password")
        // The password step shows the username passed to router.run.
        compose.onNodeWithText("dave").assertExists()
        compose.onNode(passwordField).performTextInput("wrong")
        compose.onNodeWithText("Next").performClick()
        // A wrong password shows an error and keeps the step open; the replacement below
        // overwrites the field rather than appending to it.
        waitForText("Invalid username or password")
        compose.onNode(passwordField).performTextReplacement("secret")
        compose.onNodeWithText("Next").performClick()
        waitFor { deletion.isCompleted }
        assertTrue(deletion.getCompleted().isSuccess)
        val devices = runBlocking { client.api.devices.getDevices().getOrThrow() }.map { it.deviceId }
        // Only the other device was removed; the app's own device remains.
        assertTrue(client.deviceId in devices && otherDevice !in devices)
    }

    /** The stand-in's identity provider signs [name] in and hands back a login token, as its redirect would. */
    private fun ssoLoginToken(name: String): String {
        // Redirects are not followed, so the Location header of the sign-in response is readable
        // and its loginToken query parameter can be taken.
        val form = post("${server.baseUrl}/_matrix/client/v3/login/sso/standin", "redirectUrl=x%3A%2F%2Fy&username=$name")
        return Uri.parse(form.getHeaderField("Location")).getQueryParameter("loginToken")!!
    }

    /**
     * Returns the connection after writing the form body; callers then read its header or body,
     * which completes the exchange.
     */
    private fun post(url: String, body: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        instanceFollowRedirects = false
        doOutput = true
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        outputStream.use { it.write(body.toByteArray()) }
    }

    @Test
    fun removeASessionOfAnSsoUserOnTheWebPage() {
        val messenger = start()
        val otherDevice = runBlocking {
            // This token login gives grace a device besides the app's.
            api().authentication.login(token = ssoLoginToken("grace"), type = LoginType.TOKEN).getOrThrow().deviceId
        }
        // The app logs in with a second token, and its main screen with the settings menu follows.
        val client = runBlocking { messenger.loginWithToken(Url(server.baseUrl), ssoLoginToken("grace")).getOrThrow() }
        waitFor { exists(hasContentDescription("More settings")) }
        compose.onNodeWithContentDescription("More settings").performClick()
        waitForText("Settings")
        compose.onNodeWithText("Settings").performClick()
        waitForText("Devices")
        // Scrolled into view first, since the entry can lie below the visible area.
        compose.onNodeWithText("Devices").performScrollTo().performClick()
        waitForText("This device")
        // onNodeWithContentDescription needs exactly one match, so only one Remove button may be
        // shown here.
        compose.onNodeWithContentDescription("Remove").performClick()
        waitForText("Confirm This Action")
        compose.onNodeWithText("Next").performClick()
        waitForText("Confirm in the Browser")
        compose.onNodeWithText("Open the web page").performClick()
        // Robolectric records the browser intent instead of opening it; its data is the page URL,
        // which carries a session query parameter.
        val page = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.data!!
        // The page offers the m.login.sso stage.
        assertTrue(URL(page.toString()).readText().contains("m.login.sso"))
        // the user confirms on the page of the identity provider
        val done = post(page.buildUpon().clearQuery().build().toString(), "session=${page.getQueryParameter("session")}")
        // The form goes to the same path without its query, with the session as the body, and the
        // response confirms it.
        assertTrue(done.inputStream.reader().readText().contains("Authentication done"))
        compose.onNodeWithText("Done").performClick()
        // Polls until the server lists only the app's device.
        waitFor { runBlocking { client.api.devices.getDevices().getOrThrow() }.map { it.deviceId } == listOf(client.deviceId) }
        assertTrue(otherDevice != client.deviceId)
    }

    @Test
    fun uiaPreviewsShowInTheIde() { // the IDE finds each preview by its @Preview
        // Reads the compiled preview class with ASM. @Preview sits in invisibleAnnotations, which
        // hold annotations kept in the class file but hidden from reflection.
        val previews = ClassNode().also { ClassReader(javaClass.classLoader!!.getResourceAsStream("de/taldevel/messenger/previews/UiaPreviewKt.class")).accept(it, 0) }.methods
            .filter { method -> method.invisibleAnnotations.orEmpty().any { it.desc == "Landroidx/compose/ui/tooling/preview/Preview;" } }
        // The count must match the previews in UiaPreviewKt; adding or removing one changes it.
        assertEquals(11, previews.size)
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
}

/** Registration with the registration-token step. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTokenTest : MessengerTest(registrationTokens = setOf("t0ken")) {
    @Test
    fun registerWithARegistrationToken() {
        val messenger = registerUntilStep("erin", "Registration token")
        waitForText("Enter Your Registration Token")
        // The server rejects a wrong token, and no client is created.
        compose.onNodeWithText("Registration token").performTextInput("wrong")
        compose.onNodeWithText("Next").performClick()
        waitForText("Invalid registration token")
        assertTrue(messenger.clients.value.isEmpty())
        // The field is found by the text it holds and replaced with the configured token.
        compose.onNodeWithText("wrong").performTextReplacement("t0ken")
        compose.onNodeWithText("Next").performClick()
        awaitAccount(messenger, "erin")
    }
}
