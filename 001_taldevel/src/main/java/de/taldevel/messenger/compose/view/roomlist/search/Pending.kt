// PENDING: placeholders until the area's screens land; delete each when its real composable is in.
package de.taldevel.messenger.compose.view.roomlist.search

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.roomlist.SearchGroupViewModel

@Composable
fun SearchGroup(searchGroupViewModel: SearchGroupViewModel) {
}
