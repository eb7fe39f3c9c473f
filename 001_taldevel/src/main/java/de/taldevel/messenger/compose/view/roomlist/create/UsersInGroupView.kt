/*
 * Contract with a single composable create method that draws its part from a group-creation view
 * model.
 */
package de.taldevel.messenger.compose.view.roomlist.create

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewGroupViewModel

interface UsersInGroupView {

    @Composable
    fun create(model: CreateNewGroupViewModel)
}
