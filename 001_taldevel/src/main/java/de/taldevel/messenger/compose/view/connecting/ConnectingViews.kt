/*
 * Compose views for adding, signing in and removing Matrix accounts, and for the screens shown
 * while account clients start or after they fail. Each view reads its view model's flows with
 * collectAsState, so it recomposes when they change. User actions go back as method references or
 * lambdas on the view model. The connecting wizard gives way entirely to the registration view
 * while a registration view model is present. Its login step draws nothing until a server has been
 * discovered.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.CenteredElement
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.common.MatrixUsername
import de.taldevel.messenger.compose.view.common.PasswordField
import de.taldevel.messenger.compose.view.common.TabInTextField
import de.taldevel.messenger.compose.view.common.WarningDialog
import de.taldevel.messenger.compose.view.common.Wizard
import de.taldevel.messenger.compose.view.common.WizardNavigationButton
import de.taldevel.messenger.compose.view.common.WizardStep
import de.taldevel.messenger.compose.view.common.autofill
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountState
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModel
import de.taldevel.trixnity.messenger.viewmodel.connecting.MatrixClientInitializationFailureViewModel
import de.taldevel.trixnity.messenger.viewmodel.connecting.MatrixClientInitializationViewModel
import de.taldevel.trixnity.messenger.viewmodel.connecting.PasswordLoginViewModel
import de.taldevel.trixnity.messenger.viewmodel.connecting.RemoveMatrixAccountViewModel

/**
 * The connecting wizard: the homeserver with its discovery, then the login methods it offers. An
 * app's [AdditionalConnectingWizardStep] that knows the view model adds a step before them.
 */
class AddMatrixAccountViewImpl : AddMatrixAccountView {
    @Composable
    override fun create(addMatrixAccountViewModel: AddMatrixAccountViewModel) {
        val i18n = get<I18nView>()
        val additionalStep = get<AdditionalConnectingWizardStep>()
        // Keyed on the view model, so the steps, including the app's extra step, are built once
        // per view model rather than on every recomposition. A new view model rebuilds them.
        val steps = remember(addMatrixAccountViewModel) {
            listOfNotNull(
                try {
                    // An IllegalArgumentException from the app's extra step turns into null, and
                    // listOfNotNull drops it, leaving the server and login steps. Any other
                    // exception is not caught here.
                    additionalStep.create(addMatrixAccountViewModel)
                } catch (_: IllegalArgumentException) {
                    null
                },
                WizardStep(
                    id = "CONNECTING_WIZARD_SERVER",
                    title = { i18n.addMatrixAccountTitle() },
                    content = {
                        Column {
                            ServerInputField(addMatrixAccountViewModel)
                            ServerDiscoveryState(addMatrixAccountViewModel)
                            // Registration is offered on the server step whatever the discovery
                            // state, so it is reachable before any server is found.
                            ThemedButton(
                                onClick = addMatrixAccountViewModel::register,
                                style = MaterialTheme.components.commonButton,
                            ) { Text(i18n.registerAccountHeader()) }
                        }
                    },
                    nextButton = {
                        val discovered = addMatrixAccountViewModel.discoveredServer.collectAsState().value
                        WizardNavigationButton.Standard(enabled = discovered != null)
                    },
                ),
                WizardStep(
                    id = "CONNECTING_WIZARD_LOGIN",
                    title = { i18n.addMatrixAccountLogin() },
                    content = { LoginMethods(addMatrixAccountViewModel, i18n) },
                    nextButton = { WizardNavigationButton.Standard(visible = false) },
                ),
            )
        }
        // While this is non-null, the wizard is not composed at all and RegisterNewAccount takes
        // its place. The steps list is remembered in create, which stays composed, so it is reused
        // when the value returns to null.
        val registration = addMatrixAccountViewModel.registerMatrixAccountViewModel.collectAsState().value
        if (registration != null) RegisterNewAccount(registration) else Wizard(steps)
    }
}

/** The password form and a button for each SSO provider of the discovered server. */
@Composable
private fun LoginMethods(addMatrixAccountViewModel: AddMatrixAccountViewModel, i18n: I18nView) {
    // Draws nothing until discoveredServer holds a server. The login step hides its next button,
    // so this column is all the step offers.
    val server = addMatrixAccountViewModel.discoveredServer.collectAsState().value ?: return
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small),
    ) {
        // A server without password login shows only SSO buttons. A server with neither leaves the
        // scrolling column empty.
        server.passwordLoginViewModel?.let { PasswordLogin(it) }
        server.ssoLoginViewModels.forEach { sso ->
            ThemedButton(onClick = sso::login, style = MaterialTheme.components.commonButton) {
                // A provider without a name is labelled with the literal "SSO", as in
                // addMatrixAccountLoginWith("SSO").
                Text(i18n.addMatrixAccountLoginWith(sso.providerName ?: "SSO"))
            }
            SSOLogin(sso)
        }
    }
}

class ServerInputFieldViewImpl : ServerInputFieldView {
    @Composable
    override fun create(viewModel: AddMatrixAccountViewModel) {
        // The returned state is read for display and written on every edit, which carries typed
        // text back into the view model's serverUrl.
        val server = viewModel.serverUrl.collectAsTextFieldValueState()
        OutlinedTextField(
            value = server.value,
            onValueChange = { server.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(get<I18nView>().addMatrixAccountServer()) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
    }
}

class ServerDiscoveryStateViewImpl : ServerDiscoveryStateView {
    @Composable
    override fun create(viewModel: AddMatrixAccountViewModel) {
        val i18n = get<I18nView>()
        // Every state is handled. None draws nothing, Failure shows its message, and Connecting
        // shows a text over a full-width progress bar.
        when (val state = viewModel.serverDiscoveryState.collectAsState().value) {
            AddMatrixAccountState.None -> {}
            AddMatrixAccountState.Connecting -> Column {
                Text(i18n.addMatrixAccountSearchingServer())
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            is AddMatrixAccountState.Failure -> ErrorView(state.message)
            // Success alone shows nothing: the discovered server is read from its own flow, and
            // the line only appears once that flow is non-null.
            AddMatrixAccountState.Success -> viewModel.discoveredServer.collectAsState().value?.let {
                Text(i18n.addMatrixAccountServerFound(it.baseUrl.toString()))
            }
        }
    }
}

class PasswordLoginViewImpl : PasswordLoginView {
    @Composable
    override fun create(passwordLoginViewModel: PasswordLoginViewModel) {
        val i18n = get<I18nView>()
        // One state drives both fields' enabled flag through inputEnabled() and the status line
        // below, so they change together.
        val state = passwordLoginViewModel.addMatrixAccountState.collectAsState().value
        val canLogin = passwordLoginViewModel.canLogin.collectAsState().value
        val username = passwordLoginViewModel.username.collectAsTextFieldValueState()
        val password = passwordLoginViewModel.password.collectAsTextFieldValueState()
        // Built from canLogin and the login action. keys.autofill turns it into each field's
        // modifier, together with that field's autofill type.
        val keys = TabInTextField(canLogin, passwordLoginViewModel::login)
        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small)) {
            MatrixUsername(
                username, i18n.addMatrixClientMatrixUsername(), state.inputEnabled(),
                keys.autofill(arrayOf(AutofillType.Username)) { username.value = TextFieldValue(it) },
            )
            PasswordField(
                password,
                keys.autofill(arrayOf(AutofillType.Password)) { password.value = TextFieldValue(it) },
                state.inputEnabled(),
            ) { Text(i18n.addMatrixAccountPassword()) }
            PasswordLoginState(state)
            // The button follows canLogin, while the fields follow the state's inputEnabled(). The
            // two can differ.
            ThemedButton(onClick = passwordLoginViewModel::login, enabled = canLogin) {
                Text(i18n.addMatrixAccountLogin())
            }
        }
    }
}

class RemoveMatrixAccountViewImpl : RemoveMatrixAccountView {
    @Composable
    override fun create(removeMatrixAccountViewModel: RemoveMatrixAccountViewModel) {
        val i18n = get<I18nView>()
        // removing adds a progress bar under the warning and error adds an error line. Both are
        // shown inside the same dialog.
        val removing = removeMatrixAccountViewModel.removing.collectAsState().value
        val error = removeMatrixAccountViewModel.error.collectAsState().value
        WarningDialog(
            title = i18n.removeMatrixAccountTitle(removeMatrixAccountViewModel.userId.full),
            message = {
                Column {
                    Text(i18n.removeMatrixAccountWarning())
                    error?.let { ErrorView(it) }
                    if (removing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            },
            dismissButtonText = i18n.commonCancel(),
            confirmButtonText = i18n.commonRemove(),
            dismissAction = removeMatrixAccountViewModel::cancel,
            confirmAction = removeMatrixAccountViewModel::remove,
        )
    }
}

class MatrixClientInitializationViewImpl : MatrixClientInitializationView {
    @Composable
    override fun create(matrixClientInitializationViewModel: MatrixClientInitializationViewModel) {
        val accounts = matrixClientInitializationViewModel.initializingAccounts.collectAsState().value
        CenteredElement {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                LoadingSpinner()
                // IDs are joined with joinToString's default ", " separator. For example, two
                // accounts give "@a:x, @b:y" as the single argument.
                Text(get<I18nView>().matrixClientInitialization(accounts.joinToString { it.full }))
            }
        }
    }
}

class MatrixClientInitializationFailureViewImpl : MatrixClientInitializationFailureView {
    @Composable
    override fun create(matrixClientInitializationFailureViewModel: MatrixClientInitializationFailureViewModel) {
        val i18n = get<I18nView>()
        val failures = matrixClientInitializationFailureViewModel.failures.collectAsState().value
        CenteredElement {
            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small)) {
                Text(i18n.matrixClientInitializationFailure(), style = MaterialTheme.typography.titleMedium)
                // Each entry is destructured into a user ID and a message. Every failed account
                // gets its ID, its error and its own remove button.
                failures.forEach { (userId, message) ->
                    Text(userId.full)
                    ErrorView(message)
                    // The lambda captures this entry's userId, so each button removes only its own
                    // account.
                    ThemedButton(
                        onClick = { matrixClientInitializationFailureViewModel.removeAccount(userId) },
                        style = MaterialTheme.components.destructiveButton,
                    ) { Text(i18n.commonRemove()) }
                }
                // Retry appears once, after the list, and is called on the view model as a whole
                // rather than per account.
                ThemedButton(onClick = matrixClientInitializationFailureViewModel::retry) { Text(i18n.commonRetry()) }
            }
        }
    }
}
