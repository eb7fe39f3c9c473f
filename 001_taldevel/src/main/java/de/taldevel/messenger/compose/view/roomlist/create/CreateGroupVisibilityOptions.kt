/*
 * Calls CreateGroupVisibilityOption once for each room history visibility the view model offers,
 * inside the caller's column.
 */
package de.taldevel.messenger.compose.view.roomlist.create

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewGroupViewModel

@Composable
internal fun ColumnScope.CreateGroupVisibilityOptions(
    createNewGroupViewModel: CreateNewGroupViewModel,
) {
    // Entries keep the list's order, and an empty list emits nothing.
    createNewGroupViewModel.availableRoomHistoryVisibilities.forEach { visibilityOption ->
        CreateGroupVisibilityOption(visibilityOption, createNewGroupViewModel)
    }
}
