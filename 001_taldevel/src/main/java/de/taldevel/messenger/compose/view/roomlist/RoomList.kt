/*
 * Renders the room list by handing the view model to a RoomListView obtained through get, and adds
 * a create-room floating button. The button reads two flows from the view model: whether a room
 * can be created right away, and the list of accounts. One expanded flag is shared between the
 * click handler and a dropdown menu. A click creates a room at once when allowed; otherwise it
 * opens the menu, where picking an account creates a room for that account's user id.
 */
package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.roomlist.header.AccountMenuItem
import de.taldevel.messenger.compose.view.roomlist.header.SelectAccountHeader
import de.taldevel.messenger.compose.view.theme.components.ThemedFloatingActionButton
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel

import io.github.oshai.kotlinlogging.KotlinLogging

import net.alvetra.trixnity.core.model.UserId

private val log = KotlinLogging.logger { }

@Composable
fun RoomList(roomListViewModel: RoomListViewModel) {
    val view = get<RoomListView>()
    view.create(roomListViewModel)
}

@Composable
fun BoxScope.CreateRoomFloatingButton(roomListViewModel: RoomListViewModel) {
    val i18n = get<I18nView>()
    val canCreateNewRoom by roomListViewModel.canCreateNewRoomWithAccount.collectAsState()
    val accounts by roomListViewModel.accountViewModel.accounts.collectAsState()
    // Remembered so the open state survives recomposition; the click handler sets it and dismissal
    // clears it.
    val isMenuExpanded = remember { mutableStateOf(false) }

    Box(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 20.dp)) {
        // Keyed on canCreateNewRoom so the handler is rebuilt when the flag changes; without the
        // key it would keep the first value it captured.
        val createNewRoom = remember(canCreateNewRoom, roomListViewModel) {
            {
                if (canCreateNewRoom) {
                    roomListViewModel.createNewRoom()
                } else {
                    isMenuExpanded.value = true
                }
            }
        }
        ThemedFloatingActionButton(
            {
                Text(i18n.accountCreateNewRoom())
            },
            {
                Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = i18n.accountCreateNewRoom())
            },
            createNewRoom,
        )
        val dismiss = remember { { isMenuExpanded.value = false } }
        DropdownMenu(expanded = isMenuExpanded.value, onDismissRequest = dismiss) {
            SelectAccountHeader(i18n.accountSelectAccount())
            accounts.forEach { account ->
                val selectAccount = remember(roomListViewModel, account) { { _: UserId -> roomListViewModel.createNewRoomFor(account.userId) } }
                AccountMenuItem(account, selectAccount)
            }
        }
    }
}
