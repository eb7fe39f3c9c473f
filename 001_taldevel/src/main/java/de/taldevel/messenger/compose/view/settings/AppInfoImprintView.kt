/*
 * Rendering contract for the app info imprint, which the AppInfoImprint composable calls.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

interface AppInfoImprintView {
    @Composable
    fun create(appInfoViewModel: AppInfoViewModel)
}
