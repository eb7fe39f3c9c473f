/*
 * Contract that AppInfoLicenses resolves from DI, so the licenses content can be swapped per
 * registration.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

interface AppInfoLicensesView {
    @Composable
    fun create(appInfoViewModel: AppInfoViewModel)
}
