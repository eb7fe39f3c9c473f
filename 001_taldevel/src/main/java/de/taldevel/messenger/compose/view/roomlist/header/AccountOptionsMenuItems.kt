package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

/**
 * Fills a dropdown's column. The ColumnScope receiver lets DropdownMenu content call it directly.
 * Items always appear in this fixed order.
 */
internal class AccountOptionsMenuItems(
    private val i18n: I18nView,
    private val accountViewModel: AccountViewModel,
    private val roomListViewModel: RoomListViewModel,
    private val config: MatrixMessengerConfiguration,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override operator fun ColumnScope.invoke() {
        // Each click handler is remembered against the view model it uses, so recomposition reuses
        // one lambda until that instance changes.
        DropdownMenuItem(
            text = { accountOptionsItemText1(i18n) },
            onClick = remember(accountViewModel) { accountOptionsAction1(accountViewModel) },
            modifier = Modifier.buttonPointerModifier(),
            contentPadding = PaddingValues(horizontal = 10.dp)
        )
        DropdownMenuItem(
            text = { accountOptionsItemText2(i18n) },
            onClick = remember(roomListViewModel) { accountOptionsAction2(roomListViewModel) },
            modifier = Modifier.buttonPointerModifier(),
            contentPadding = PaddingValues(horizontal = 10.dp)
        )
        DropdownMenuItem(
            text = { accountOptionsItemText3(i18n, config) },
            onClick = remember(accountViewModel) { accountOptionsAction3(accountViewModel) },
            modifier = Modifier.buttonPointerModifier(),
            contentPadding = PaddingValues(horizontal = 10.dp)
        )
        // This item appears only when a send-logs address is configured. A null address leaves
        // just three items.
        if (config.sendLogsEmailAddress != null) {
            DropdownMenuItem(
                text = { accountOptionsItemText4(i18n) },
                onClick = remember(roomListViewModel) { accountOptionsAction4(roomListViewModel) },
                modifier = Modifier.buttonPointerModifier(),
                contentPadding = PaddingValues(horizontal = 10.dp)
            )
        }
    }
}
