/*
 * A composable factory for the app's light Material ColorScheme.
 */
package de.taldevel.messenger.compose.view.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

interface ThemeLightColorScheme {
    @Composable
    fun create(): ColorScheme
}
