/*
 * Renders the blocked-contacts settings screen by handing its view model to a view implementation
 * obtained through get, and draws one row per blocked contact. Each row shows the contact's full
 * user id and highlights while hovered. While user.isUnblocking is true, the row shows a spinner
 * in place of the unblock button. Clicking the button calls viewModel.unblockContact with that
 * user's id. The row keeps no state of its own beyond two remembered hover sources, so what it
 * shows follows the BlockedContact passed in on each recomposition.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.trixnity.messenger.viewmodel.settings.BlockedContact
import de.taldevel.trixnity.messenger.viewmodel.settings.BlockedContactsSettingsViewModel

@Composable
fun BlockedContactsSettings(blockedContactsSettingsViewModel: BlockedContactsSettingsViewModel) {
    // the view implementation is resolved from the DI container and remembered
    val blockedContactsSettingsView = get<BlockedContactsSettingsView>()
    // create is called with the resolved view as receiver, which passes it the view model given to
    // this function.
    with(blockedContactsSettingsView) {
        create(blockedContactsSettingsViewModel)
    }
}

@Composable
fun IgnoredUserListElement(
    user: BlockedContact,
    i18n: I18nView,
    viewModel: BlockedContactsSettingsViewModel,
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        // This source tracks hover over the whole row and drives its background: surfaceVariant
        // while the pointer is over the row, transparent otherwise.
        val rowInteractionSource = remember { MutableInteractionSource() }
        val isRowHovered by rowInteractionSource.collectIsHoveredAsState()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .hoverable(rowInteractionSource)
                .background(if (isRowHovered) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A second, separate source is attached only to the unblock button and sets that
            // icon's tint: primary while hovered, surfaceTint otherwise. Hovering the row alone
            // does not change the tint.
            val interactionSource = remember { MutableInteractionSource() }
            val isHovered by interactionSource.collectIsHoveredAsState()
            Icon(
                Icons.Default.PersonOff,
                contentDescription = i18n.blockedContactDescription(),
                modifier = Modifier.wrapContentSize(unbounded = true),
            )
            // weight(1f, true) makes the id fill the space between the icon and the button, so a
            // long id is narrowed instead of pushing the button out of the row.
            Text(
                text = user.userId.full,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .padding(8.dp)
                    .weight(1f, true)
            )
            // The fixed 24dp slot keeps the row's layout the same whether the spinner or the
            // button is shown. The unbounded wrap lets the button measure larger than the slot and
            // stay centred on it.
            Box(Modifier.size(24.dp).wrapContentSize(unbounded = true)) {
                // While unblocking, the button is not composed, so it cannot be clicked again
                // until the view model supplies a contact with the flag cleared.
                if (user.isUnblocking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp).align(Alignment.Center),
                    )
                } else {
                    // The tooltip and the icon's content description both use the same unblock
                    // text.
                    Tooltip(
                        tooltip = {
                            Text(i18n.unblockContactDescription())
                        },
                        content = {
                            ThemedIconButton(
                                onClick = { viewModel.unblockContact(user.userId) },
                                modifier = Modifier.align(Alignment.Center).hoverable(interactionSource),
                                style = MaterialTheme.components.commonIconButton,
                            ) {
                                Icon(
                                    Icons.Default.RemoveCircle,
                                    contentDescription = i18n.unblockContactDescription(),
                                    modifier = Modifier.align(Alignment.Center),
                                    tint = if (isHovered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceTint
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
