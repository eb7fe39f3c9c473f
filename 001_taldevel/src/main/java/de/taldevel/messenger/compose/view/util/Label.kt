/*
 * Draws a small pill-shaped tag: one line of text in a rounded box whose border and text share one
 * color, with a fill of that same color at low opacity.
 */
package de.taldevel.messenger.compose.view.util

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TextLabel(text: String, color: Color = MaterialTheme.colorScheme.onSecondary) {
    // copy(alpha = 0.25f) sets the fill to a quarter-opacity tint of the label color. An opaque
    // color becomes 25% opaque, so the text drawn in the full color stays readable on top.
    val backgroundColor = color.copy(alpha = 0.25f)
    Box(
        modifier = Modifier
            .background(backgroundColor, shape = RoundedCornerShape(16.dp))
            .border(1.dp, color, shape = RoundedCornerShape(16.dp))
            .padding(start = 5.dp, end = 5.dp, top = 2.dp, bottom = 2.dp)
    ) {
        // maxLines = 1 keeps the pill one line high. Longer text is cut off instead of wrapping.
        Text(text, style = MaterialTheme.typography.bodySmall, color = color, maxLines = 1)
    }
}
