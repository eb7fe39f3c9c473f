package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier

import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

/**
 * Draws the icon and its dropdown. menuOpen is the same state the enclosing button toggles, so
 * both read one flag.
 */
internal class AccountOptionsMenuButtonContent(
    private val i18n: I18nView,
    private val menuOpen: MutableState<Boolean>,
    private val accountViewModel: AccountViewModel,
    private val roomListViewModel: RoomListViewModel,
    private val config: MatrixMessengerConfiguration,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Icon(Icons.Default.MoreVert, contentDescription = i18n.accountMoreSettings())
        // Dismissal flips the flag. It is requested only while the menu is open, so this closes
        // it.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = !menuOpen.value },
            modifier = Modifier.background(MaterialTheme.colorScheme.background),
        ) {
            // The items are rebuilt on every recomposition, while their remembered handlers stay
            // stable.
            AccountOptionsMenuItems(i18n, accountViewModel, roomListViewModel, config)()
        }
    }
}
