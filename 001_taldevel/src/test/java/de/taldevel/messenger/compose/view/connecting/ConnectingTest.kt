/*
 * Exercises the account flows of MessengerActivity against the server started by MessengerTest:
 * finding a homeserver, password and SSO login, the setup wizard after a first login, first-sync
 * progress, accounts whose store is gone, and the accounts overview. Each test drives the Compose
 * UI and then checks the outcome on the messenger's clients, its settings, the files under
 * RootPath or on the server itself. connect() and logIn() assume the connecting wizard is on
 * screen, which is where start() leaves the app.
 */
package de.taldevel.messenger.compose.view.connecting

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.root.rememberViewModel
import de.taldevel.messenger.compose.view.settings.AccountsOverview
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.util.RootPath
import de.taldevel.trixnity.messenger.viewmodel.settings.AccountsOverviewViewModelImpl
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.core.model.UserId
import okio.FileSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import de.taldevel.messenger.android.MessengerTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Adding, listing and removing accounts from MessengerActivity, against the homeserver stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectingTest : MessengerTest() {
    /** Types the homeserver, waits for its discovery and goes on to its login methods. */
    private fun connect() {
        // The homeserver field is the only text field at this step; onNode fails if more than one
        // node matches.
        compose.onNode(hasSetTextAction()).performTextInput(server.baseUrl)
        // Discovery runs in the background. The confirmation text is the sign that Next can go on.
        waitForText("Homeserver found at ${server.baseUrl}")
        compose.onNodeWithText("Next").performClick()
        // The SSO button's label shows that the login methods have been fetched.
        waitForText("Log in with Stand-in SSO")
    }

    @Test
    fun discoversTheHomeserverOrShowsWhyNot() {
        start()
        // Nothing is expected to listen on port 1 of loopback, so discovery fails and the error
        // names the URL.
        compose.onNode(hasSetTextAction()).performTextInput("http://127.0.0.1:1")
        waitForText("No Matrix homeserver found at http://127.0.0.1:1")
        // The field is cleared first, because performTextInput adds to the text that is already
        // there.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        connect()
        // The username field shows that password login is offered alongside SSO.
        compose.onNodeWithText("Username").assertExists()
    }

    /** Logs Alice in on the login step with [password]; gives the password field. */
    private fun logIn(password: String) = compose.onAllNodes(hasSetTextAction())[1].also {
        // Fields are taken by position: index 0 is the username, and index 1 is the password node
        // handed back to the caller.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("alice")
        it.performTextInput(password)
        // Requiring a click action picks the button, not other text that also reads Log in.
        compose.onNode(hasText("Log in") and hasClickAction()).performClick()
    }

    @Test
    fun passwordLoginAddsTheAccount() {
        register("alice")
        val messenger = start()
        connect()
        val password = logIn("wrong")
        waitForText("Invalid username or password")
        // Replacing the text swaps only the password; the username typed before stays.
        password.performTextReplacement("secret")
        compose.onNode(hasText("Log in") and hasClickAction()).performClick()
        // The clients map, keyed by user id, shows the login took effect.
        waitFor { messenger.clients.value.keys == setOf(UserId("@alice:localhost")) }
        // No text field left means the wizard has closed.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun setupWizardFollowsTheFirstLogin() {
        register("alice")
        val messenger = start()
        connect()
        logIn("secret")
        waitForText("Set Up Your Account")
        compose.onNodeWithText("Next").performClick()
        // Clicking the label turns read receipts off. The wait reads the stored setting to confirm
        // the change reached it.
        compose.onNodeWithText("Send read receipts").performClick()
        val settings = messenger.di.get<MatrixMessengerSettingsHolder>()
        waitFor { !settings.value.base.sendReadReceipts }
        compose.onNodeWithText("Next").performClick()
        // The page with the user id comes between the settings and device verification.
        waitForText("@alice:localhost")
        compose.onNodeWithText("Next").performClick()
        compose.onNode(hasText("Verify This Device") and hasClickAction()).performClick()
        waitForText("Not now")
        // Verification is put off, so the wizard goes on without it.
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText("Next").performClick()
        waitForText("Your account is ready.")
        compose.onNodeWithText("Start").performClick()
        // More settings belongs to the main screen, so the wizard has finished.
        waitFor { compose.onAllNodes(hasContentDescription("More settings")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun verifiedDeviceIsVerifiedAgainFromTheSetupWizard() {
        register("alice")
        // Another of Alice's devices bootstraps cross-signing and returns a recovery key, which
        // gives the new device something to verify against.
        val recoveryKey = runBlocking { client("alice").verification.bootstrap().getOrThrow() }
        start()
        connect()
        logIn("secret")
        waitForText("Set Up Your Account")
        // the wizard's Next is under the self-verification's
        val next = { compose.onAllNodesWithText("Next").onLast().performClick() }
        // Three Nexts pass the pages before verification, with idle waits so each page has
        // settled.
        repeat(3) { next().also { compose.waitForIdle() } }
        // Verifies twice: first from scratch, then through Verify again, which is offered once the
        // device is already verified.
        listOf(null, "Verify again").forEach { again ->
            compose.onNode(hasText("Verify This Device") and hasClickAction()).performClick()
            again?.let { compose.onNodeWithText(it).performClick() }
            next()
            waitForText("With your recovery key")
            compose.onNodeWithText("With your recovery key").performClick()
            next()
            compose.onNode(hasSetTextAction()).performTextInput(recoveryKey)
            next()
            waitForText("Device Verified")
            next()
        }
    }

    @Test
    fun firstSyncShowsItsProgress() {
        register("alice")
        val messenger = start()
        // the first sync is held, as on a slow server
        val client = runBlocking { messenger.login(Url(server.baseUrl), "alice", "secret").getOrThrow().also { it.stopSync() } }
        waitForText("Loading @alice:localhost for the first time")
        // Restarting sync lets the first sync finish and the main screen appear.
        client.startSync()
        waitFor { compose.onAllNodes(hasContentDescription("More settings")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun accountThatCannotLoadShowsWhyAndCanBeRemoved() {
        val messenger = startLoggedIn("alice")
        val multi = messenger.di.get<MatrixMultiMessenger>()
        val profile = multi.activeProfile.value!!
        // RootPath gives the account's store directory.
        val store = messenger.di.get<RootPath>().forAccount(UserId("@alice:localhost"))
        // The profile is closed before the store is deleted, so selecting it again loads the
        // account anew and finds nothing.
        runBlocking { multi.closeProfile() }
        FileSystem.SYSTEM.deleteRecursively(store)
        runBlocking { multi.selectProfile(profile) }
        waitForText("These accounts could not be loaded")
        compose.onNodeWithText("@alice:localhost").assertExists()
        // Removing the only account takes the app back to the connecting wizard.
        compose.onNodeWithText("Remove").performClick()
        waitForText("Connect to your homeserver")
        assertTrue(multi.activeMatrixMessenger.value!!.clients.value.isEmpty())
    }

    @Test
    fun ssoLoginTakesTheTokenOfTheRedirect() {
        val messenger = start()
        connect()
        compose.onNodeWithText("Log in with Stand-in SSO").performClick()
        waitForText("Continue the login with Stand-in SSO in your browser.")
        // Robolectric records the started activity instead of opening a browser, so the intent and
        // its URL can be checked.
        val browser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val ssoUrl = browser.data!!
        // Fetching the URL checks that the server serves the login page there.
        assertTrue(URL(ssoUrl.toString()).readText().contains("Stand-in SSO"))
        // the browser signs in at the identity provider and is sent on to the app's deep link
        val form = URL("${server.baseUrl}/_matrix/client/v3/login/sso/standin").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header carrying the app's deep link can be
        // read.
        form.instanceFollowRedirects = false
        form.requestMethod = "POST"
        form.doOutput = true
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The app put its deep-link target into the SSO URL as redirectUrl; the form sends it back
        // with the user name carol.
        val redirectUrl = ssoUrl.getQueryParameter("redirectUrl")!!
        assertEquals("de.taldevel.tammy://sso", redirectUrl)
        form.outputStream.use { it.write("redirectUrl=${URLEncoder.encode(redirectUrl, "UTF-8")}&username=carol".toByteArray()) }
        val redirect = Uri.parse(form.getHeaderField("Location"))
        // The deep link reaches the running activity as a new intent, as it would on return from a
        // browser.
        scenario!!.onActivity { it.onNewIntent(Intent(Intent.ACTION_VIEW, redirect)) }
        // Carol was never registered, so this account can only come from the SSO form.
        waitFor { messenger.clients.value.keys == setOf(UserId("@carol:localhost")) }
    }

    @Test
    fun overviewListsAndRemovesAccounts() {
        register("alice")
        register("bob")
        val messenger = start()
        // bob is the client from the second login, the last value of the block.
        val bob = runBlocking {
            messenger.login(Url(server.baseUrl), "alice", "secret").getOrThrow()
            messenger.login(Url(server.baseUrl), "bob", "secret").getOrThrow()
        }
        scenario!!.onActivity {
            // Replaces the activity's content with the overview alone, fed the messenger's DI
            // through the composition local; the view model's callback does nothing.
            it.setContent {
                CompositionLocalProvider(DI provides messenger.di) {
                    AccountsOverview(rememberViewModel(messenger.di) { context -> AccountsOverviewViewModelImpl(context) {} })
                }
            }
        }
        waitForText("@alice:localhost")
        waitForText("@bob:localhost")
        // The token is saved now, so the server can be asked afterwards whether it still accepts
        // it.
        val bobToken = bob.api.baseClient.accessToken.value
        // The second Remove icon is bob's, in the list's order.
        compose.onAllNodesWithContentDescription("Remove")[1].performClick()
        waitForText("Remove @bob:localhost?")
        // The confirmation button is now the only node whose text is Remove; the icons carry it
        // only as a content description.
        compose.onNodeWithText("Remove").performClick()
        // the warning closes once the account is logged out and its data deleted
        waitFor { compose.onAllNodes(hasText("@bob:localhost", substring = true)).fetchSemanticsNodes().isEmpty() }
        assertEquals(setOf(UserId("@alice:localhost")), messenger.clients.value.keys)
        // The account's store directory must be gone as well.
        assertFalse(FileSystem.SYSTEM.exists(messenger.di.get<RootPath>().forAccount(bob.userId)))
        val oldDevice = api().apply { baseClient.accessToken.value = bobToken }
        // whoAmI failing with the old token shows the device was logged out on the server.
        assertTrue(runBlocking { oldDevice.authentication.whoAmI() }.isFailure)
    }
}
