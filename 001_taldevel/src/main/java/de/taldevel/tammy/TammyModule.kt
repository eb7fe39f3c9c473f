/*
 * Registers the app's theme colors in a Koin module: a default accent color plus light and dark
 * Material 3 color schemes built from it. Each scheme's create() reads the accent color from the
 * messenger settings, when a settings holder can be resolved, and otherwise falls back to
 * accentColor. It then takes that color's HSV hue and passes it to deriveFromHue on a fixed subset
 * of the md_theme_* colors, using the base color itself as primary. Because the settings are read
 * through collectAsState, a changed accent color recomposes callers with a new scheme.
 */
package de.taldevel.tammy

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.common.deriveFromHue
import de.taldevel.messenger.compose.view.theme.DefaultAccentColor
import de.taldevel.messenger.compose.view.theme.ThemeDarkColorScheme
import de.taldevel.messenger.compose.view.theme.ThemeLightColorScheme
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import org.koin.dsl.module

/**
 * Each call builds a new module definition, but every single block inside it yields one shared
 * instance for the Koin application it is loaded into.
 */
fun tammyModule() = module {
    // Exposes accentColor unchanged, so consumers get the same value the schemes fall back to.
    single<DefaultAccentColor> {
        object : DefaultAccentColor {
            override val value = accentColor
        }
    }

    /**
     * Uses the accent color as base for [ThemeLightColorScheme].
     */
    single<ThemeLightColorScheme> {
        // The scheme is built anew on every composition of create(); only this wrapper object is a
        // singleton.
        object : ThemeLightColorScheme {
            @Composable
            override fun create(): ColorScheme {
                // Any null along the chain falls back to accentColor: no registered holder
                // (getOrNull), no base settings, or no stored accent color. The stored number is
                // turned into a ULong and used as Compose's packed color value.
                val baseColor = DI.current.getOrNull<MatrixMessengerSettingsHolder>()?.collectAsState()?.value?.base?.let {
                    it.accentColor?.let { Color(it.toULong()) }
                } ?: accentColor
                // hue of the base color in degrees (HSV)
                val max = maxOf(baseColor.red, maxOf(baseColor.green, baseColor.blue))
                // delta is the spread between the strongest and weakest channel; zero means a
                // gray, whose hue is undefined.
                val delta = max - minOf(baseColor.red, minOf(baseColor.green, baseColor.blue))
                // Grays get hue 0. Otherwise the sextant formula gives a value in [0, 6), divided
                // by 6 to get a fraction of the full circle.
                val hueFraction = if (delta == 0f) 0f else {
                    when (max) {
                        // For red max, a negative (g - b) / delta gets 6 added to wrap it.
                        // Example: r=1, g=0, b=0.5 gives delta 1, then -0.5 + 6 = 5.5, then 5.5 /
                        // 6 * 360 = 330°.
                        baseColor.red -> (baseColor.green - baseColor.blue) / delta +
                                (if (baseColor.green < baseColor.blue) 6f else 0f)
                        // Example: r=0.2, g=0.6, b=0.4 gives delta 0.4, then 0.5 + 2 = 2.5, then
                        // 2.5 / 6 * 360 = 150°.
                        baseColor.green -> (baseColor.blue - baseColor.red) / delta + 2f
                        baseColor.blue -> (baseColor.red - baseColor.green) / delta + 4f
                        else -> 0f
                    } / 6f
                }
                // Clamps the result to the 0–360 degree range expected by deriveFromHue.
                val hue = (hueFraction * 360f).coerceIn(0f..360f)
                // Only primaryContainer, inversePrimary, secondary, surfaceVariant,
                // inverseSurface, inverseOnSurface and outline follow the hue; every other role
                // keeps its fixed light-theme constant.
                return lightColorScheme(
                    primary = baseColor,
                    onPrimary = md_theme_light_onPrimary,
                    primaryContainer = md_theme_light_primaryContainer.deriveFromHue(hue),
                    onPrimaryContainer = md_theme_light_onPrimaryContainer,
                    inversePrimary = md_theme_light_inversePrimary.deriveFromHue(hue),
                    secondary = md_theme_light_secondary.deriveFromHue(hue),
                    onSecondary = md_theme_light_onSecondary,
                    secondaryContainer = md_theme_light_secondaryContainer,
                    onSecondaryContainer = md_theme_light_onSecondaryContainer,
                    tertiary = md_theme_light_tertiary,
                    onTertiary = md_theme_light_onTertiary,
                    tertiaryContainer = md_theme_light_tertiaryContainer,
                    onTertiaryContainer = md_theme_light_onTertiaryContainer,
                    background = md_theme_light_background,
                    onBackground = md_theme_light_onBackground,
                    surface = md_theme_light_surface,
                    onSurface = md_theme_light_onSurface,
                    surfaceVariant = md_theme_light_surfaceVariant.deriveFromHue(hue),
                    onSurfaceVariant = md_theme_light_onSurfaceVariant,
                    surfaceTint = md_theme_light_surfaceTint,
                    inverseSurface = md_theme_light_inverseSurface.deriveFromHue(hue),
                    inverseOnSurface = md_theme_light_inverseOnSurface.deriveFromHue(hue),
                    error = md_theme_light_error,
                    onError = md_theme_light_onError,
                    errorContainer = md_theme_light_errorContainer,
                    onErrorContainer = md_theme_light_onErrorContainer,
                    outline = md_theme_light_outline.deriveFromHue(hue),
                    outlineVariant = md_theme_light_outlineVariant,
                    scrim = md_theme_light_scrim
                )
            }
        }
    }

    /**
     * Uses the accent color as base for [ThemeDarkColorScheme].
     */
    single<ThemeDarkColorScheme> {
        // Mirrors the light scheme step for step. Only the md_theme_dark_* constants and
        // darkColorScheme differ, so a change to the hue logic must be made in both places.
        object : ThemeDarkColorScheme {
            @Composable
            override fun create(): ColorScheme {
                // Uses the same fallback chain as the light scheme. A missing settings holder,
                // base, or stored accent color yields accentColor.
                val baseColor = DI.current.getOrNull<MatrixMessengerSettingsHolder>()?.collectAsState()?.value?.base?.let {
                    it.accentColor?.let { Color(it.toULong()) }
                } ?: accentColor
                // hue of the base color in degrees (HSV)
                val max = maxOf(baseColor.red, maxOf(baseColor.green, baseColor.blue))
                val delta = max - minOf(baseColor.red, minOf(baseColor.green, baseColor.blue))
                // Uses the same hue derivation: 0 for grays, otherwise the sextant value divided
                // by 6.
                val hueFraction = if (delta == 0f) 0f else {
                    when (max) {
                        baseColor.red -> (baseColor.green - baseColor.blue) / delta +
                                (if (baseColor.green < baseColor.blue) 6f else 0f)
                        baseColor.green -> (baseColor.blue - baseColor.red) / delta + 2f
                        baseColor.blue -> (baseColor.red - baseColor.green) / delta + 4f
                        else -> 0f
                    } / 6f
                }
                val hue = (hueFraction * 360f).coerceIn(0f..360f)
                // The roles derived from the hue match those of the light scheme; the rest use the
                // fixed dark-theme constants.
                return darkColorScheme(
                    primary = baseColor,
                    onPrimary = md_theme_dark_onPrimary,
                    primaryContainer = md_theme_dark_primaryContainer.deriveFromHue(hue),
                    onPrimaryContainer = md_theme_dark_onPrimaryContainer,
                    inversePrimary = md_theme_dark_inversePrimary.deriveFromHue(hue),
                    secondary = md_theme_dark_secondary.deriveFromHue(hue),
                    onSecondary = md_theme_dark_onSecondary,
                    secondaryContainer = md_theme_dark_secondaryContainer,
                    onSecondaryContainer = md_theme_dark_onSecondaryContainer,
                    tertiary = md_theme_dark_tertiary,
                    onTertiary = md_theme_dark_onTertiary,
                    tertiaryContainer = md_theme_dark_tertiaryContainer,
                    onTertiaryContainer = md_theme_dark_onTertiaryContainer,
                    background = md_theme_dark_background,
                    onBackground = md_theme_dark_onBackground,
                    surface = md_theme_dark_surface,
                    onSurface = md_theme_dark_onSurface,
                    surfaceVariant = md_theme_dark_surfaceVariant.deriveFromHue(hue),
                    onSurfaceVariant = md_theme_dark_onSurfaceVariant,
                    surfaceTint = md_theme_dark_surfaceTint,
                    inverseSurface = md_theme_dark_inverseSurface.deriveFromHue(hue),
                    inverseOnSurface = md_theme_dark_inverseOnSurface.deriveFromHue(hue),
                    error = md_theme_dark_error,
                    onError = md_theme_dark_onError,
                    errorContainer = md_theme_dark_errorContainer,
                    onErrorContainer = md_theme_dark_onErrorContainer,
                    outline = md_theme_dark_outline.deriveFromHue(hue),
                    outlineVariant = md_theme_dark_outlineVariant,
                    scrim = md_theme_dark_scrim
                )
            }
        }
    }

}
