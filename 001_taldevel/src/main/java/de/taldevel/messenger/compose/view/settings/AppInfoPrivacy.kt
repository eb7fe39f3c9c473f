/*
 * Draws the privacy content by fetching the AppInfoPrivacyView registered in DI and calling its
 * create with the given view model.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

@Composable
fun AppInfoPrivacy(appInfoViewModel: AppInfoViewModel) {
    val content = DI.get<AppInfoPrivacyView>()
    content.create(appInfoViewModel)
}
