/*
 * Shows an outlined lock inside a tooltip and uses the localized block text for both the tooltip
 * and the icon's content description.
 */
package de.taldevel.messenger.compose.view.common.icons

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.common.TooltipText
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView

@Composable
fun BlockIcon(size: Dp = 24.dp) {
    val i18n = get<I18nView>()
    // i18n.block() is called once for the tooltip and again for the icon's description.
    Tooltip({ TooltipText(i18n.block()) }) {
        Icon(Icons.Outlined.Lock, i18n.block(), Modifier.size(size))
    }
}
