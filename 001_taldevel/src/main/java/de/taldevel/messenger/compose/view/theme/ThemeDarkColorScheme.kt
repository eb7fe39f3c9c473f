/*
 * Declares one composable method, create, returning a Material 3 ColorScheme.
 */
package de.taldevel.messenger.compose.view.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

interface ThemeDarkColorScheme {
    @Composable
    fun create(): ColorScheme
}
