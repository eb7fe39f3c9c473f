/*
 * Renders the app-info settings section. AppInfo hands the view model to an AppInfoView fetched
 * through get and draws nothing itself. The privacy, imprint and licenses links each build a row
 * with Item and, when tapped, set the matching flag on the view model (showPrivacy, showImprint,
 * showLicenses) to true. The text overload of Item wraps its string in Text and forwards it to the
 * content overload, which lays out the full-width clickable row.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

@Composable
fun AppInfo(appInfoViewModel: AppInfoViewModel) {
    val appInfoView = get<AppInfoView>()
    appInfoView.create(appInfoViewModel)
}

@Composable
fun PrivacyLink(
    appInfoViewModel: AppInfoViewModel,
) {
    val i18n = get<I18nView>()
    Item(
        text = i18n.appInfoPrivacy(),
        onClick = remember(appInfoViewModel) { { appInfoViewModel.showPrivacy.value = true } },
        icon = { Icon(Icons.Default.PrivacyTip, null) },
    )
}

@Composable
fun ImprintLink(
    appInfoViewModel: AppInfoViewModel,
) {
    val i18n = get<I18nView>()
    Item(
        text = i18n.appInfoImprint(),
        onClick = remember(appInfoViewModel) { { appInfoViewModel.showImprint.value = true } },
        icon = { Icon(Icons.Default.Info, null) },
    )
}

@Composable
fun LicensesLink(
    appInfoViewModel: AppInfoViewModel,
) {
    val i18n = get<I18nView>()
    Item(
        text = i18n.appInfoLicenses(),
        onClick = remember(appInfoViewModel) { { appInfoViewModel.showLicenses.value = true } },
        icon = { Icon(Icons.Default.Description, null) },
    )
}


@Composable
fun Item(text: String, onClick: (() -> Unit)? = null, icon: @Composable () -> Unit) {
    Item(
        content = { Text(text) },
        onClick = onClick,
        icon = icon,
    )
}

@Composable
fun Item(content: @Composable () -> Unit, onClick: (() -> Unit)? = null, icon: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick?.invoke() }
            .buttonPointerModifier(),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The row order is the icon, then a 20dp gap, then the content, all centred
            // vertically.
            icon()
            Spacer(modifier = Modifier.size(20.dp))
            content()
        }
    }
}
