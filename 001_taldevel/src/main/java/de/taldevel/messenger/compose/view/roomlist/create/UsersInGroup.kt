/*
 * Composable entry point that hands the group-creation view model to the UsersInGroupView returned
 * by get.
 */
package de.taldevel.messenger.compose.view.roomlist.create

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewGroupViewModel

@Composable
fun UsersInGroup(createNewGroupViewModel: CreateNewGroupViewModel) =
    get<UsersInGroupView>().create(createNewGroupViewModel)
