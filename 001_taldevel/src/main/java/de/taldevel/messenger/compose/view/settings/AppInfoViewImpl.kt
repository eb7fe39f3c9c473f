/*
 * Renders the app-info screen: a full-size box holds a back header and the version, privacy,
 * imprint and licenses rows, each given the same view model. Three boolean flags from the view
 * model decide which detail views are added after the box.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.capitalize
import androidx.compose.ui.text.intl.Locale

import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

class AppInfoViewImpl : AppInfoView {
    @Composable
    override fun create(appInfoViewModel: AppInfoViewModel) {
        val view = get<I18nView>()
        // Collecting the flags at the top of the composable means any change to them recomposes
        // this screen.
        val showPrivacy by appInfoViewModel.showPrivacy.collectAsState()
        val showImprint by appInfoViewModel.showImprint.collectAsState()
        val showLicenses by appInfoViewModel.showLicenses.collectAsState()
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Back delegates to the view model's close; the title fills the configured app
                // name into the localized text and capitalizes it for the current locale.
                Header(
                    onBack = appInfoViewModel::close,
                    title = view.accountAboutTheApp(get<MatrixMessengerConfiguration>().appName)
                        .capitalize(Locale.current),
                )
                AppInfoVersion(appInfoViewModel)
                PrivacyLink(appInfoViewModel)
                ImprintLink(appInfoViewModel)
                LicensesLink(appInfoViewModel)
            }
        }
        // Each flag is checked on its own, so several detail views can show at once.
        if (showPrivacy) {
            AppInfoPrivacy(appInfoViewModel)
        }
        if (showImprint) {
            AppInfoImprint(appInfoViewModel)
        }
        if (showLicenses) {
            AppInfoLicenses(appInfoViewModel)
        }
    }
}
