/*
 * Builds high-contrast Material 3 color schemes from the app's light or dark scheme, which is
 * obtained through get and created inside composition. Both implementation classes take the same
 * path: fetch the base scheme, pass its result to makeHighContrastColorScheme, log, and return the
 * new scheme. Only primary, secondary, tertiary and their on-colors are replaced with black or
 * white values; every other role, including the containers, is copied unchanged.
 */
package de.taldevel.messenger.compose.view.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.times

import io.github.oshai.kotlinlogging.KotlinLogging

private val log = KotlinLogging.logger { }

class ThemeHighContrastLightColorSchemeImpl : ThemeHighContrastLightColorScheme {

    @Composable
    override fun create(): ColorScheme {
        // Both get and the base create run inside this composable call, so the base scheme is
        // rebuilt whenever this one is.
        val lightScheme = get<ThemeLightColorScheme>()
        val scheme = makeHighContrastColorScheme(lightScheme.create())
        log.debug { "create default high contrast color scheme from light" }
        return scheme
    }
}

class ThemeHighContrastDarkColorSchemeImpl : ThemeHighContrastDarkColorScheme {

    @Composable
    override fun create(): ColorScheme {
        val darkScheme = get<ThemeDarkColorScheme>()
        // Passing true makes the accents white with black on-colors, as the dark background needs.
        val scheme = makeHighContrastColorScheme(darkScheme.create(), true)
        log.debug { "create default high contrast color scheme from dark" }
        return scheme
    }
}

/**
 * isDarkTheme defaults to false, so the light class relies on the default.
 */
private fun makeHighContrastColorScheme(
    scheme: ColorScheme,
    isDarkTheme: Boolean = false,
): ColorScheme {
    // Light mode gives black accents with white text on them, and dark mode reverses this; each
    // on-color is the opposite of its accent.
    val onForeground = if (isDarkTheme) Color.Black else Color.White
    val foreground = if (isDarkTheme) Color.White else Color.Black
    return ColorScheme(
        primary = foreground,
        onPrimary = onForeground,
        primaryContainer = scheme.primaryContainer,
        onPrimaryContainer = scheme.onPrimaryContainer,
        inversePrimary = scheme.inversePrimary,
        secondary = foreground * 0.8f,
        onSecondary = onForeground,
        secondaryContainer = scheme.secondaryContainer,
        onSecondaryContainer = scheme.onSecondaryContainer,
        tertiary = foreground * 0.7f,
        onTertiary = onForeground,
        tertiaryContainer = scheme.tertiaryContainer,
        onTertiaryContainer = scheme.onTertiaryContainer,
        background = scheme.background,
        onBackground = scheme.onBackground,
        surface = scheme.surface,
        onSurface = scheme.onSurface,
        surfaceVariant = scheme.surfaceVariant,
        onSurfaceVariant = scheme.onSurfaceVariant,
        surfaceTint = scheme.surfaceTint,
        inverseSurface = scheme.inverseSurface,
        inverseOnSurface = scheme.inverseOnSurface,
        error = scheme.error,
        onError = scheme.onError,
        errorContainer = scheme.errorContainer,
        onErrorContainer = scheme.onErrorContainer,
        outline = scheme.outline,
        outlineVariant = scheme.outlineVariant,
        scrim = scheme.scrim,
        surfaceBright = scheme.surfaceBright,
        surfaceDim = scheme.surfaceDim,
        surfaceContainer = scheme.surfaceContainer,
        surfaceContainerHigh = scheme.surfaceContainerHigh,
        surfaceContainerHighest = scheme.surfaceContainerHighest,
        surfaceContainerLow = scheme.surfaceContainerLow,
        surfaceContainerLowest = scheme.surfaceContainerLowest,
    )
}
