/*
 * Chooses the Material 3 color scheme from the user's theme settings, collected as Compose state
 * so a settings change recomposes with a new scheme. Light or dark mode selects the matching
 * scheme, and the high-contrast flag picks its variant.
 */
package de.taldevel.messenger.compose.view.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.getOrNull
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.ThemeMode

import io.github.oshai.kotlinlogging.KotlinLogging

private val log = KotlinLogging.logger {}

val DefaultMessengerColorScheme: ColorScheme
    @Composable
    get() {
        // If the holder lookup yields null, the whole chain is null and the branch at the null
        // theme mode check applies.
        val messengerSettings = getOrNull<MatrixMessengerSettingsHolder>()?.collectAsState()?.value

        log.debug { "theme: ${messengerSettings?.base?.themeMode}, high contrast mode: ${messengerSettings?.base?.isHighContrast()}" }

        return when {
            messengerSettings?.base?.themeMode == ThemeMode.LIGHT ->
                if (messengerSettings.base.isHighContrast()) get<ThemeHighContrastLightColorScheme>().create() else get<ThemeLightColorScheme>().create()

            messengerSettings?.base?.themeMode == ThemeMode.DARK ->
                if (messengerSettings.base.isHighContrast()) get<ThemeHighContrastDarkColorScheme>().create() else get<ThemeDarkColorScheme>().create()

            // Covers both a missing settings holder and settings without a theme mode; high
            // contrast is not consulted here.
            messengerSettings?.base?.themeMode == null ->
                get<ThemeLightColorScheme>().create()

            // any other theme mode follows the system setting
            else -> if (isSystemInDarkTheme()) {
                // Reaching this branch means themeMode was non-null, so messengerSettings and its
                // base are non-null.
                if (messengerSettings.base.isHighContrast()) get<ThemeHighContrastDarkColorScheme>().create() else get<ThemeDarkColorScheme>().create()
            } else {
                if (messengerSettings.base.isHighContrast()) get<ThemeHighContrastLightColorScheme>().create() else get<ThemeLightColorScheme>().create()
            }
        }
    }
