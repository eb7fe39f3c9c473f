package de.taldevel.messenger.compose.view.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import de.taldevel.messenger.compose.view.common.deriveFromHue
import de.taldevel.messenger.compose.view.common.hue
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.getOrNull
import de.taldevel.tammy.*
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder

interface ThemeLightColorScheme {
    @Composable
    fun create(): ColorScheme
}

/**
 * The light mirror of [ThemeDarkColorSchemeImpl]: the accent from the settings, else the default, tints
 * the same roles of the light palette.
 */
class ThemeLightColorSchemeImpl : ThemeLightColorScheme {

    @Composable
    override fun create(): ColorScheme {
        val settings = getOrNull<MatrixMessengerSettingsHolder>()?.collectAsState()?.value
        val accent =
            settings?.base?.accentColor?.let { Color(it.toULong()) }
                ?: get<DefaultAccentColor>().value
        val hue = accent.hue
        return lightColorScheme(
            primary = accent,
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
            surfaceTint = md_theme_light_surfaceTint.deriveFromHue(hue),
            inverseSurface = md_theme_light_inverseSurface.deriveFromHue(hue),
            inverseOnSurface = md_theme_light_inverseOnSurface,
            error = md_theme_light_error,
            onError = md_theme_light_onError,
            errorContainer = md_theme_light_errorContainer,
            onErrorContainer = md_theme_light_onErrorContainer,
            outline = md_theme_light_outline.deriveFromHue(hue),
            outlineVariant = md_theme_light_outlineVariant,
            scrim = md_theme_light_scrim,
        )
    }
}
