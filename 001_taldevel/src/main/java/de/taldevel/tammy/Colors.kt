/*
 * Defines top-level Compose Color constants: one accent color and two parallel sets, light and
 * dark, that use the same role names. Each value is a 32-bit ARGB literal, and its leading 0xFF
 * byte makes the color fully opaque. The constants hold no state and need no setup, so they can be
 * read from anywhere in the package.
 */
package de.taldevel.tammy

import androidx.compose.ui.graphics.Color

/**
 * Unlike the other constants, this one has no light or dark prefix, so a single value serves both
 * palettes.
 */
val accentColor = Color(0xFF2BB819)

/**
 * The light and dark onPrimary values are the same near-black, so switching palettes leaves this
 * color unchanged.
 */
val md_theme_light_onPrimary = Color(0xFF040404)

val md_theme_light_primaryContainer = Color(0xFF4AC840)
val md_theme_light_onPrimaryContainer = Color(0xFF212121)

val md_theme_light_secondary = Color(0xFFE0E8FF)
val md_theme_light_onSecondary = Color(0xFF101010)

val md_theme_light_secondaryContainer = Color(0xFF666666)
val md_theme_light_onSecondaryContainer = Color(0xFFE6E6E6)

val md_theme_light_tertiary = Color(0xFF333333)
val md_theme_light_onTertiary = Color(0xFFFFFFFF)

val md_theme_light_tertiaryContainer = Color(0xFF888888)
val md_theme_light_onTertiaryContainer = Color(0xFFFEFEFE)

/**
 * These four error values match the dark set exactly, so error styling looks the same in both
 * palettes.
 */
val md_theme_light_error = Color(0xFF8A0D1D)
val md_theme_light_errorContainer = Color(0xFFFFDAD6)
val md_theme_light_onError = Color(0xFFFFFFFF)
val md_theme_light_onErrorContainer = Color(0xFF410002)

val md_theme_light_background = Color(0xFFFFFFFF)
val md_theme_light_onBackground = Color(0xFF000000)

val md_theme_light_surface = Color(0xFFFCFEFE)
val md_theme_light_onSurface = Color(0xFF121212)

val md_theme_light_surfaceVariant = Color(0xFFDCF1FC)
val md_theme_light_onSurfaceVariant = Color(0xFF222222)

val md_theme_light_outline = Color(0xFF002336)
val md_theme_light_inverseOnSurface = Color(0xFFD6F6FF)
val md_theme_light_inverseSurface = Color(0xFF00363F)
val md_theme_light_inversePrimary = Color(0xFF5BD5F9)
val md_theme_light_surfaceTint = Color(0xFF000000)
val md_theme_light_outlineVariant = Color(0xFFBFC8CC)
val md_theme_light_scrim = Color(0xFF000000)


val md_theme_dark_onPrimary = Color(0xFF040404)

val md_theme_dark_primaryContainer = Color(0xFF005E05)
val md_theme_dark_onPrimaryContainer = Color(0xFFEEEEEE)

val md_theme_dark_secondary = Color(0xFF384144)
val md_theme_dark_onSecondary = Color(0xFFFFFFFF)

/**
 * This gray pair is identical to the light secondary container pair, so it also does not change
 * with the palette.
 */
val md_theme_dark_secondaryContainer = Color(0xFF666666)
val md_theme_dark_onSecondaryContainer = Color(0xFFE6E6E6)

val md_theme_dark_tertiary = Color(0xFFE6E6E6)
val md_theme_dark_onTertiary = Color(0xFF101010)

val md_theme_dark_tertiaryContainer = Color(0xFF555555)
val md_theme_dark_onTertiaryContainer = Color(0xFFE6E6E6)

val md_theme_dark_error = Color(0xFF8A0D1D)
val md_theme_dark_errorContainer = Color(0xFFFFDAD6)
val md_theme_dark_onError = Color(0xFFFFFFFF)
val md_theme_dark_onErrorContainer = Color(0xFF410002)

val md_theme_dark_background = Color(0xFF121212)
val md_theme_dark_onBackground = Color(0xFFFFFFFF)

/**
 * The dark surface (0xFF040404) is darker than the dark background (0xFF121212), which is the
 * reverse of the light set, where the surface is the slightly off-white one.
 */
val md_theme_dark_surface = Color(0xFF040404)
val md_theme_dark_onSurface = Color(0xFFFFFFFF)

val md_theme_dark_surfaceVariant = Color(0xFF274D61)
val md_theme_dark_onSurfaceVariant = Color(0xFFFFFFFF)

val md_theme_dark_outline = Color(0xFF8ED5FA)
val md_theme_dark_inverseOnSurface = Color(0xFF161616)
val md_theme_dark_inverseSurface = Color(0xFFA6EEFF)
val md_theme_dark_inversePrimary = Color(0xFF00677E)
val md_theme_dark_surfaceTint = Color(0xFF5BD5F9)
val md_theme_dark_outlineVariant = Color(0xFF40484B)
val md_theme_dark_scrim = Color(0xFF101010)
