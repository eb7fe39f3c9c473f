/*
 * Shows an expandable section: a header row toggles a saved expanded flag, and the body animates
 * in and out with that flag. The flag is the only state, and the chevron icon and its spoken
 * description both follow it.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

/**
 * A collapsible section: tapping the [header] row shows or hides [content]. It starts
 * collapsed; while not [enabled] the header cannot be tapped.
 */
@Composable
fun MoreOptions(
    header: @Composable ColumnScope.() -> Unit,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val i18n = get<I18nView>()
    // rememberSaveable keeps the open or closed state across configuration changes such as
    // rotation. Each MoreOptions call holds its own flag.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val small = MaterialTheme.messengerDpConstants.small
    Column(modifier = Modifier.fillMaxWidth()) {
        // The whole row is the tap target. With enabled false, taps are ignored but the flag is
        // left unchanged, so a section that was open stays open.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { expanded = !expanded }
                .padding(vertical = small),
            horizontalArrangement = Arrangement.spacedBy(small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The optional leading icon is decorative and has no description.
            if (icon != null) Icon(icon, contentDescription = null)
            // The header column takes the remaining width, so the chevron sits at the far end of
            // the row.
            Column(modifier = Modifier.weight(1f), content = header)
            // The description tells what a tap will do: collapse when open, expand when closed.
            Icon(
                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) i18n.commonCollapse() else i18n.commonExpand(),
            )
        }
        // When hidden, AnimatedVisibility removes content from composition once the exit animation
        // ends.
        AnimatedVisibility(visible = expanded) {
            Column(modifier = Modifier.fillMaxWidth(), content = content)
        }
    }
}
