package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.MaterialTheme

import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

/**
 * Icon button that opens and closes the account menu. The menu is drawn inside its content, so it
 * anchors to the button.
 */
internal class AccountOptionsMenuButton(
    private val i18n: I18nView,
    private val menuOpen: MutableState<Boolean>,
    private val accountViewModel: AccountViewModel,
    private val roomListViewModel: RoomListViewModel,
    private val config: MatrixMessengerConfiguration,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        val commonIconButton = MaterialTheme.components.commonIconButton
        // Each click toggles menuOpen, so it closes an open menu as well as opening a closed one.
        ThemedIconButton(
            onClick = { menuOpen.value = !menuOpen.value },
            style = commonIconButton,
        ) {
            AccountOptionsMenuButtonContent(i18n, menuOpen, accountViewModel, roomListViewModel, config)()
        }
    }
}
