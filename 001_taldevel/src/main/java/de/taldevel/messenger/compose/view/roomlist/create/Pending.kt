// PENDING: placeholders until the area's screens land; delete each when its real composable is in.
package de.taldevel.messenger.compose.view.roomlist.create

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewChatViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewGroupViewModel

@Composable
fun CreateNewChat(viewModel: CreateNewChatViewModel) {
}

@Composable
fun CreateNewGroup(viewModel: CreateNewGroupViewModel) {
}
