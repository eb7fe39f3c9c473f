/*
 * Contract that AppInfoPrivacy resolves from DI, so the privacy content can be swapped per
 * registration.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

interface AppInfoPrivacyView {
    @Composable
    fun create(appInfoViewModel: AppInfoViewModel)
}
