/*
 * Declares the contract for rendering a labelled color setting in a column, with picks reported
 * through setColor.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

interface AppearanceSettingsColorView {
    @Composable
    fun create(
        scope: ColumnScope,
        text: String,
        color: Color,
        background: Color,
        setColor: (Color) -> Unit,
    )
}
