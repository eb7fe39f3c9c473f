/*
 * Composable that gets an AppInfoImprintView through get and hands it the app info view model to
 * render.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

@Composable
fun AppInfoImprint(appInfoViewModel: AppInfoViewModel) {
    val appInfoImprintView = get<AppInfoImprintView>()
    appInfoImprintView.create(appInfoViewModel)
}
