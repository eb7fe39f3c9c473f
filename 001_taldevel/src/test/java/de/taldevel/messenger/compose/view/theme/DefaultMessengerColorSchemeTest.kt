/*
 * Checks, under Robolectric, that the colour scheme given to MaterialTheme changes as settings are
 * written. Each step writes new base settings through a file-backed holder, waits for Compose to
 * go idle, and then reads the scheme the composable captured. Koin binds that same holder for the
 * theme, so writes reach it without rebuilding the content. The order matters: the holder is
 * initialised before content is set, and each assertion follows a waitForIdle.
 */
package de.taldevel.messenger.compose.view.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createComposeRule
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.common.deriveFromHue
import de.taldevel.messenger.compose.view.messengerViewModule
import de.taldevel.tammy.accentColor
import de.taldevel.tammy.md_theme_dark_background
import de.taldevel.tammy.md_theme_light_background
import de.taldevel.tammy.md_theme_light_inverseOnSurface
import de.taldevel.tammy.md_theme_light_primaryContainer
import de.taldevel.tammy.tammyModule
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolderImpl
import de.taldevel.trixnity.messenger.settings.FileSystemSettingsStorage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

/**
 * The app's colour scheme follows the theme mode, high contrast and the accent colour of the settings,
 * with the app's own light and dark schemes from tammyModule().
 */
@RunWith(RobolectricTestRunner::class)
class DefaultMessengerColorSchemeTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Settings live in a JSON file inside a new temporary directory, so every test instance starts
     * with no saved settings.
     */
    private val holder = MatrixMessengerSettingsHolderImpl(
        FileSystemSettingsStorage(Files.createTempDirectory("settings").toOkioPath() / "settings.json", FileSystem.SYSTEM)
    )
    /**
     * Binds the holder above as MatrixMessengerSettingsHolder, so the theme and the test share one
     * settings state; DI hands this container to the composition.
     */
    private val koin = koinApplication {
        modules(messengerViewModule(), tammyModule(), module { single<MatrixMessengerSettingsHolder> { holder } })
    }.koin
    /**
     * The composable reassigns this on every composition; it is read only after waitForIdle.
     */
    private lateinit var scheme: ColorScheme

    /**
     * Replaces the whole base object, so a key left out of a later call is gone, and a call
     * without highContrast turns it off. Booleans and Longs stay JSON booleans and numbers, and
     * anything else, such as "DARK", becomes a JSON string. The final waitForIdle lets the theme
     * recompose before callers read scheme.
     */
    private fun base(vararg entries: Pair<String, Any>) = runBlocking {
        holder.update { current, _ ->
            current["base"] = JsonObject(entries.associate { (key, value) ->
                key to when (value) {
                    is Boolean -> JsonPrimitive(value)
                    is Long -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
            })
        }
        compose.waitForIdle()
    }

    /**
     * Reinterprets the packed ULong as a Long, so base stores the accent as a JSON number rather
     * than as text.
     */
    private fun Color.packed() = value.toLong()

    @Test
    fun schemeFollowsThemeModeHighContrastAndAccent() {
        // Loads settings before any content reads them.
        runBlocking { holder.init() }
        compose.setContent {
            CompositionLocalProvider(DI provides koin) {
                MaterialTheme(DefaultMessengerColorScheme) { scheme = MaterialTheme.colorScheme }
            }
        }
        compose.waitForIdle()
        // With no saved settings the scheme is light and primary is accentColor.
        assertEquals(md_theme_light_background, scheme.background)
        assertEquals(accentColor, scheme.primary)

        base("themeMode" to "DARK")
        assertEquals(md_theme_dark_background, scheme.background)
        base("themeMode" to "DARK", "highContrast" to true)
        assertEquals(md_theme_dark_background, scheme.background)
        // High contrast keeps the mode's background but makes primary white in dark mode and black
        // in light mode.
        assertEquals(Color.White, scheme.primary)
        base("themeMode" to "LIGHT", "highContrast" to true)
        assertEquals(Color.Black, scheme.primary)

        // the accent's hue tints the light scheme: each branch of the hue computation
        mapOf(
            Color(1f, 0f, 0.5f) to 330f, // red sector, green below blue
            Color(0.5f, 0.25f, 0f) to 30f, // red sector
            Color(0f, 1f, 0f) to 120f, // green sector
            Color(0f, 0f, 1f) to 240f, // blue sector
            Color(0.5f, 0.5f, 0.5f) to 0f, // grey: no hue
        ).forEach { (accent, hue) ->
            base("themeMode" to "LIGHT", "accentColor" to accent.packed())
            assertEquals(accent, scheme.primary)
            // The expected hues follow the usual HSV formula. For (1, 0, 0.5), red is largest and
            // green smallest, so the hue is 60 × (0 − 0.5) / 1 = −30, wrapped to 330. Grey has max
            // equal to min and gets 0. Roles are compared as ARGB ints.
            assertEquals(md_theme_light_primaryContainer.deriveFromHue(hue).toArgb(), scheme.primaryContainer.toArgb())
            // only tammyModule's light scheme tints this role
            assertEquals(md_theme_light_inverseOnSurface.deriveFromHue(hue).toArgb(), scheme.inverseOnSurface.toArgb())
        }
    }
}
