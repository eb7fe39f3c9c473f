/*
 * Draws a gavel inside a tooltip. BanIconType picks both the tooltip text and the gavel colour:
 * red for NotUnbannable, green for Unbannable, and the theme's onSurface colour for Default.
 * BanIcon gets I18nView from DI. The private Gavel stacks two icons to draw the coloured glyph
 * with a dark border.
 */
package de.taldevel.messenger.compose.view.common.icons

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.common.TooltipText
import de.taldevel.messenger.compose.view.i18n.I18nView

@Composable
fun BanIcon(type: BanIconType = BanIconType.Default, size: Dp = 24.dp) {
    val i18n = DI.current.get<I18nView>()
    Tooltip({
        TooltipText(
            when (type) {
                BanIconType.NotUnbannable -> i18n.notUnbannable()
                BanIconType.Unbannable -> i18n.unbannable()
                BanIconType.Default -> i18n.ban()
            }
        )
    }) {
        when (type) {
            BanIconType.NotUnbannable -> Gavel(Color.Red, size)
            BanIconType.Unbannable -> Gavel(Color.Green, size)
            BanIconType.Default -> Gavel(MaterialTheme.colorScheme.onSurface, size)
        }
    }
}

@Composable
private fun Gavel(color: Color, size: Dp) {
    // A slightly larger black gavel behind the colored one acts as an outline.
    Box(contentAlignment = Alignment.Center) {
        // At the default 24dp size, the back icon is 26dp and the front one is 20dp, which leaves
        // about 3dp of black on each side.
        Icon(Icons.Default.Gavel, "", Modifier.size(2.dp + size), Color.Black)
        Icon(Icons.Default.Gavel, "", Modifier.size(size - 4.dp), color)
    }
}
