/*
 * Renders a message as an error: a row whose icon and text both use the theme's error colour, so
 * the two read as one warning.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

/**
 * An error message in the error colour, with an error icon before it.
 */
@Composable
fun ErrorView(
    message: String,
    modifier: Modifier = Modifier,
) {
    // Both the vertical padding and the gap between icon and text use the theme's small distance.
    // Centring vertically keeps the icon level with a single line of text.
    Row(
        modifier = modifier.padding(vertical = MaterialTheme.messengerDpConstants.small),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decoration; the text carries the message.
        Icon(Icons.Default.Error, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        // The text colour matches the icon tint, and bodyMedium keeps the message at body size
        // rather than heading size.
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
