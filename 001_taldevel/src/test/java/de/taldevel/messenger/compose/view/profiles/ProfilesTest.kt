/*
 * Drives the app's profile screens through the Compose test rule inherited from MessengerTest and
 * checks the result on the profile holder that launch returns. One test creates a profile, goes
 * back to selection and shows that a second profile with the same name is refused. The other turns
 * on single-profile mode and starts the activity again.
 */
package de.taldevel.messenger.compose.view.profiles

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.taldevel.messenger.android.MessengerTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profiles from the start of the app. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest : MessengerTest() {
    @Test
    fun createRefuseATakenNameAndSelect() {
        val multi = launch()
        // without profiles the app asks for the first one
        waitForText("Choose a name for the new profile")
        compose.onNode(hasSetTextAction()).performTextInput("Home")
        compose.onNodeWithText("Create").performClick()
        // The profile is closed only after an active messenger exists, so closeProfile acts on the
        // profile just created.
        waitFor { multi.activeMatrixMessenger.value != null }
        runBlocking { multi.closeProfile() }
        waitForText("Select a profile")
        compose.onNodeWithText("Create Profile").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Home")
        // Typing a name that is already in use shows this error while the dialog is still open.
        waitForText("A profile with this name exists already")
        // Create stays disabled, so the duplicate name cannot be submitted.
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()
        waitForText("Select a profile")
        compose.onNodeWithText("Home").performClick()
        waitFor { multi.activeMatrixMessenger.value != null }
        // The active profile key looks up the opened entry in profiles, which must be the one
        // named Home.
        assertEquals("Home", multi.profiles.value[multi.activeProfile.value]!!.displayName)
    }

    @Test
    fun singleProfileModeOpensTheDefaultProfile() {
        val multi = launch()
        // The flag is set on the live configuration, and recreating the activity makes the app
        // start again with it.
        multi.configuration.singleProfileMode = true
        scenario!!.recreate()
        waitFor { multi.activeMatrixMessenger.value != null }
        // single() fails on zero or several profiles, so exactly one profile, named default, must
        // exist.
        assertEquals("default", multi.profiles.value.values.single().displayName)
    }
}
