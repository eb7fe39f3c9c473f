/*
 * Draws a vector supplied by the caller with 10dp of padding on every side, so it is 20dp wider
 * and taller than the icon.
 */
package de.taldevel.messenger.compose.view.common.icons

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun EditIcon(icon: ImageVector, description: String) {
    Icon(icon, description, Modifier.padding(10.dp))
}
