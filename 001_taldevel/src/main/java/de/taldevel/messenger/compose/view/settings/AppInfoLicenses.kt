/*
 * Draws the licenses content by fetching the AppInfoLicensesView registered in DI and calling its
 * create with the given view model.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

@Composable
fun AppInfoLicenses(appInfoViewModel: AppInfoViewModel) {
    val content = DI.get<AppInfoLicensesView>()
    content.create(appInfoViewModel)
}
