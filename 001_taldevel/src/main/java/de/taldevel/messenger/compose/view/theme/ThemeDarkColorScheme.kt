package de.taldevel.messenger.compose.view.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import de.taldevel.messenger.compose.view.common.deriveFromHue
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.getOrNull
import de.taldevel.tammy.*
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import io.github.oshai.kotlinlogging.KotlinLogging

interface ThemeDarkColorScheme {
    /**
     * Composable, so it can only be called from within a composition.
     */
    @Composable
    fun create(): ColorScheme
}

private val log = KotlinLogging.logger { }

class ThemeDarkColorSchemeImpl : ThemeDarkColorScheme {

    @Composable
    override fun create(): ColorScheme {
        // A missing settings holder or accent leaves settings null, so the default accent is used.
        // collectAsState makes a settings change recompose this scheme.
        val settings = getOrNull<MatrixMessengerSettingsHolder>()?.collectAsState()?.value
        val accent =
            settings?.base?.accentColor?.let { Color(it.toULong()) }
                ?: get<DefaultAccentColor>().value

        // hue of the accent colour in degrees
        val maxComponent = maxOf(accent.red, maxOf(accent.green, accent.blue))
        // Chroma of the accent. It is zero for greys, where hue is undefined, so hue becomes 0.
        val delta = maxComponent - minOf(accent.red, minOf(accent.green, accent.blue))
        val hueFraction =
            if (delta == 0f) 0f
            else when (maxComponent) {
                // Red sector. Adding 6 when green < blue wraps negative values into 5..6, so (1,
                // 0, 0.5) gives (0 - 0.5) / 1 + 6 = 5.5, which is 330°.
                accent.red -> (accent.green - accent.blue) / delta + (if (accent.green < accent.blue) 6f else 0f)
                // The offsets 2 and 4 put the green and blue sectors at 120° and 240°.
                accent.green -> (accent.blue - accent.red) / delta + 2f
                accent.blue -> (accent.red - accent.green) / delta + 4f
                else -> 0f
            } / 6f
        // Clamped so float rounding cannot push the hue outside 0..360 before deriveFromHue.
        val hue = (hueFraction * 360f).coerceIn(0f..360f)

        // Only the roles passed through deriveFromHue follow the accent hue. The other roles keep
        // their fixed dark values.
        val dark = darkColorScheme(
            primary = accent,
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
            surfaceTint = md_theme_dark_surfaceTint.deriveFromHue(hue),
            inverseSurface = md_theme_dark_inverseSurface.deriveFromHue(hue),
            inverseOnSurface = md_theme_dark_inverseOnSurface,
            error = md_theme_dark_error,
            onError = md_theme_dark_onError,
            errorContainer = md_theme_dark_errorContainer,
            onErrorContainer = md_theme_dark_onErrorContainer,
            outline = md_theme_dark_outline.deriveFromHue(hue),
            outlineVariant = md_theme_dark_outlineVariant,
            scrim = md_theme_dark_scrim,
        )
        log.debug { "create default dark color scheme" }
        return dark
    }
}
