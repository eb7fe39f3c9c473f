/*
 * Contract for a composable that draws the avatar cropping UI from an AvatarCutterViewModel;
 * AvatarCutter resolves it through Koin.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.AvatarCutterViewModel

interface AvatarCutterView {
    @Composable
    fun create(viewModel: AvatarCutterViewModel)
}
