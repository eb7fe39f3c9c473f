/*
 * Contract for building the high-contrast light scheme within a composable context.
 */
package de.taldevel.messenger.compose.view.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

interface ThemeHighContrastLightColorScheme {
    @Composable
    fun create(): ColorScheme
}
