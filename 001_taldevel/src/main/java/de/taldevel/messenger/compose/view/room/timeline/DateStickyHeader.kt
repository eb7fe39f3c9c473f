/*
 * Draws a day label as a small rounded chip in the surface-variant colour. The chip is centred
 * across the full width so it sits over that day's messages, and its text gets a little padding
 * inside the chip.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A day's [date] centred over its messages. */
@Composable
fun DateStickyHeader(date: String) = Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(date, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelMedium)
    }
}
