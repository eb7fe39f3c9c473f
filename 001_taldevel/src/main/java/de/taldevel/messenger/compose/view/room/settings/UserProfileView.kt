/*
 * Declares the contract for a composable that renders a user profile from its view model.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.settings.UserProfileViewModel

interface UserProfileView {

    @Composable
    fun create(viewModel: UserProfileViewModel, )
}
