/*
 * Shows the sessions grouped by account in a scrolling column. Every session except this device
 * has a verify button and a remove button, both of which only hand the session to the view model.
 * After the list, UiaSwitch draws any step from uiaStack. A non-null child in the verification
 * slot then covers the screen with the device verification wizard. The top-level DevicesSettings
 * draws whichever DevicesSettingsView Koin provides.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.messenger.compose.view.uia.UiaSwitch
import de.taldevel.messenger.compose.view.verification.DeviceVerificationWizard
import de.taldevel.trixnity.messenger.viewmodel.settings.DevicesSettingsViewModel

@Composable
fun DevicesSettings(viewModel: DevicesSettingsViewModel) = get<DevicesSettingsView>().create(viewModel)

/** The sessions by account, this device first; the others can be verified and removed. */
class DevicesSettingsViewImpl : DevicesSettingsView {
    @Composable
    override fun create(viewModel: DevicesSettingsViewModel) {
        val i18n = get<I18nView>()
        val small = MaterialTheme.messengerDpConstants.small
        // groupBy keeps the order in which accounts first appear, and the session order within
        // each account. For example, sessions A1, B1, A2 give A with A1 and A2, then B with B1.
        val sessionsByAccount = viewModel.sessions.collectAsState().value.groupBy { it.account }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Header(onBack = viewModel::close, title = i18n.settingsDevices())
            viewModel.error.collectAsState().value?.let { ErrorView(it, Modifier.padding(horizontal = small * 2)) }
            sessionsByAccount.forEach { (account, sessions) ->
                Text(account.full, Modifier.padding(small * 2), style = MaterialTheme.typography.titleSmall)
                sessions.forEach { session ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = small * 2), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The display name is shown when there is one, otherwise the device
                            // id.
                            Text(session.displayName ?: session.deviceId)
                            // The device id appears as a second line only under a display name, so
                            // it is never shown twice.
                            if (session.displayName != null) Text(session.deviceId, style = MaterialTheme.typography.bodySmall)
                            if (session.isThisDevice) Text(i18n.devicesSettingsThisDevice(), style = MaterialTheme.typography.bodySmall)
                        }
                        // The current session gets no buttons, so it can be neither verified nor
                        // removed here.
                        if (!session.isThisDevice) {
                            ThemedIconButton(onClick = { viewModel.verifySession(session) }) {
                                // The description names the session in the same way as its title
                                // line.
                                Icon(Icons.Default.VerifiedUser, i18n.devicesSettingsVerify(session.displayName ?: session.deviceId))
                            }
                            ThemedIconButton(onClick = { viewModel.removeSession(session) }) {
                                Icon(Icons.Default.Delete, i18n.commonRemove())
                            }
                        }
                    }
                }
            }
        }
        // UiaSwitch is composed after the column, so any user-interactive auth step is drawn over
        // the list.
        UiaSwitch(viewModel.uiaStack)
        viewModel.verification.subscribeAsState().value.child?.instance?.let {
            // The Surface fills the screen, so the verification wizard hides the list while a
            // verification child exists.
            Surface(Modifier.fillMaxSize()) { DeviceVerificationWizard(it) }
        }
    }
}
