/*
 * Draws the form for registering a new Matrix account: server URL, user name, password, an error
 * line, a spinner and the register button. All of it is bound to the registration view model's
 * flows. Every field is disabled while isRegistering is true, and the button follows canRegister.
 * UiaSwitch is composed for the view model's UIA stack beside the scrolling column, not inside it.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.common.MatrixUsername
import de.taldevel.messenger.compose.view.common.NextButton
import de.taldevel.messenger.compose.view.common.PasswordField
import de.taldevel.messenger.compose.view.common.TabInTextField
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.messenger.compose.view.uia.UiaSwitch
import de.taldevel.trixnity.messenger.viewmodel.connecting.RegisterMatrixAccountViewModel

/**
 * Homeserver, user name and password of the new account; the server's steps appear over it.
 */
class RegisterNewAccountViewImpl : RegisterNewAccountView {
    @Composable
    override fun create(registerMatrixAccountViewModel: RegisterMatrixAccountViewModel) {
        val i18n = get<I18nView>()
        val serverUrl = registerMatrixAccountViewModel.serverUrl.collectAsTextFieldValueState()
        val username = registerMatrixAccountViewModel.username.collectAsTextFieldValueState()
        val password = registerMatrixAccountViewModel.password.collectAsTextFieldValueState()
        // Delegated with `by`, so these three read as plain values. Reading them subscribes this
        // composable to their changes.
        val canRegister by registerMatrixAccountViewModel.canRegister.collectAsState()
        val isRegistering by registerMatrixAccountViewModel.isRegistering.collectAsState()
        val error by registerMatrixAccountViewModel.error.collectAsState()
        // One modifier shared by all three fields, built from canRegister and the register action.
        // It is chained after fillMaxWidth on the server field and passed as-is to the other two.
        val tabToNextAndEnterSend = TabInTextField(canRegister, registerMatrixAccountViewModel::register)
        // The header scrolls together with the form, since both sit in the same scrolling column.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Header(onBack = registerMatrixAccountViewModel::back, title = i18n.registerAccountHeader())
            Column(
                modifier = Modifier.padding(MaterialTheme.messengerDpConstants.small * 2),
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small),
            ) {
                OutlinedTextField(
                    value = serverUrl.value,
                    onValueChange = { serverUrl.value = it },
                    modifier = Modifier.fillMaxWidth().then(tabToNextAndEnterSend),
                    enabled = !isRegistering,
                    singleLine = true,
                    label = { Text(i18n.registerAccountServer()) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                // Uses the same user name label as the login form, with the field enabled only
                // while no registration is running.
                MatrixUsername(username, i18n.addMatrixClientMatrixUsername(), !isRegistering, tabToNextAndEnterSend)
                PasswordField(
                    password,
                    modifier = tabToNextAndEnterSend,
                    enabled = !isRegistering,
                    passwordPlaceholder = { Text(i18n.uiaPasswordPasswordLabel()) },
                )
                // Shown only while the view model reports an error, and placed between the
                // password and the button.
                error?.let { ErrorView(it) }
                // The spinner is shown in addition to the disabled fields, not instead of them.
                if (isRegistering) LoadingSpinner()
                // Registration can start from both this button and the shared key modifier; both
                // depend on canRegister.
                NextButton(
                    text = i18n.registerAccountAction(),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canRegister,
                    onClick = registerMatrixAccountViewModel::register,
                )
            }
        }
        // Composed on every recomposition, whatever isRegistering is. What it shows depends only
        // on uiaStack.
        UiaSwitch(registerMatrixAccountViewModel.uiaStack)
    }
}
