/*
 * Draws the room-list header's overflow menu: create keeps the menu's open flag in remembered
 * state and passes it down with the view models and the configuration. The icon button toggles the
 * flag, and the dropdown inside it follows the flag. Each item pairs a text composable with an
 * action, a bound view-model method remembered per view model so the same lambda is reused across
 * recompositions. The send-logs item exists only when the configuration holds a logs address.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

/**
 * The header's menu: settings, accounts, about the app, and sending logs where an address for them
 * is configured.
 */
class AccountOptionsViewImpl : AccountOptionsView {
    @Composable
    override fun create(activeAccountViewModel: AccountViewModel, roomListViewModel: RoomListViewModel) {
        // The open flag lives here and is remembered, so it survives recompositions of the header;
        // it starts closed.
        val menuOpen = remember { mutableStateOf(false) }
        // The two get() calls resolve the I18nView and the MatrixMessengerConfiguration by
        // parameter type.
        AccountOptionsMenuButton(get(), menuOpen, activeAccountViewModel, roomListViewModel, get())
    }
}

@Composable
private fun AccountOptionsMenuButton(
    i18n: I18nView,
    menuOpen: MutableState<Boolean>,
    accountViewModel: AccountViewModel,
    roomListViewModel: RoomListViewModel,
    config: MatrixMessengerConfiguration,
) {
    val commonIconButton = MaterialTheme.components.commonIconButton
    // Each click flips menuOpen, so a second tap on the icon closes an open menu.
    ThemedIconButton(
        onClick = { menuOpen.value = !menuOpen.value },
        style = commonIconButton,
    ) {
        Icon(Icons.Default.MoreVert, contentDescription = i18n.accountMoreSettings())
        // The menu is composed inside the button content so it anchors to the icon; expanded reads
        // menuOpen directly.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = !menuOpen.value },
            modifier = Modifier.background(MaterialTheme.colorScheme.background),
        ) {
            AccountOptionsMenuItems(i18n, accountViewModel, roomListViewModel, config)
        }
    }
}

@Composable
private fun ColumnScope.AccountOptionsMenuItems(
    i18n: I18nView,
    accountViewModel: AccountViewModel,
    roomListViewModel: RoomListViewModel,
    config: MatrixMessengerConfiguration,
) {
    // remember keyed on accountViewModel keeps the same onClick lambda until the view model
    // changes.
    DropdownMenuItem(
        text = { settingsItemText(i18n) },
        onClick = remember(accountViewModel) { settingsAction(accountViewModel) },
        modifier = Modifier.buttonPointerModifier(),
        contentPadding = PaddingValues(horizontal = 10.dp)
    )
    DropdownMenuItem(
        text = { accountsOverviewItemText(i18n) },
        onClick = remember(roomListViewModel) { accountsOverviewAction(roomListViewModel) },
        modifier = Modifier.buttonPointerModifier(),
        contentPadding = PaddingValues(horizontal = 10.dp)
    )
    DropdownMenuItem(
        text = { aboutTheAppItemText(i18n, config) },
        onClick = remember(accountViewModel) { aboutTheAppAction(accountViewModel) },
        modifier = Modifier.buttonPointerModifier(),
        contentPadding = PaddingValues(horizontal = 10.dp)
    )
    // A null sendLogsEmailAddress leaves the send-logs item out entirely.
    if (config.sendLogsEmailAddress != null) {
        DropdownMenuItem(
            text = { sendLogsItemText(i18n) },
            onClick = remember(roomListViewModel) { sendLogsAction(roomListViewModel) },
            modifier = Modifier.buttonPointerModifier(),
            contentPadding = PaddingValues(horizontal = 10.dp)
        )
    }
}

@Composable
private fun settingsItemText(i18n: I18nView) = Text(i18n.commonSettings())
/**
 * Returns a bound reference, so the remember in the menu captures the instance it was given.
 */
private fun settingsAction(accountViewModel: AccountViewModel): () -> Unit = accountViewModel::showUserSettings

@Composable
private fun accountsOverviewItemText(i18n: I18nView) = Text(i18n.accountsOverviewTitle())
private fun accountsOverviewAction(roomListViewModel: RoomListViewModel): () -> Unit = roomListViewModel::showAccountsOverview

@Composable
private fun aboutTheAppItemText(i18n: I18nView, config: MatrixMessengerConfiguration) =
    Text(i18n.accountAboutTheApp(config.appName))

private fun aboutTheAppAction(accountViewModel: AccountViewModel): () -> Unit = accountViewModel::showAppInfo

@Composable
private fun sendLogsItemText(i18n: I18nView) = Text(i18n.accountSendLogs())
private fun sendLogsAction(roomListViewModel: RoomListViewModel): () -> Unit = roomListViewModel::sendLogs
