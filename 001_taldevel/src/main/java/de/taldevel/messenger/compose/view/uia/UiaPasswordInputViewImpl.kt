/*
 * Shows the password step of user-interactive authentication in a modal box. create reads the
 * error and submitting state from the step's view model and builds one key-handling modifier whose
 * action is submit; both text fields share it. The content function lays out heading, error,
 * spinner, username and password fields, then cancel and next buttons. The submitting state feeds
 * the modifier's flag, the spinner and the next button's enabled state.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.common.MatrixUsername
import de.taldevel.messenger.compose.view.common.PasswordField
import de.taldevel.messenger.compose.view.common.TabInTextField
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepPasswordViewModel

/**
 * The only composable entry point for the password step; the content below is private to this
 * file.
 */
class UiaPasswordInputViewImpl : UiaPasswordInputView {
    @Composable
    override fun create(uiaStepPasswordViewModel: UiaStepPasswordViewModel) {
        val i18n = get<I18nView>()
        // A non-null error is shown above the fields; null shows nothing.
        val error by uiaStepPasswordViewModel.error.collectAsState()
        // isSubmitting is read once here and passed into the content, so the modifier, spinner and
        // button all use the same value.
        val isSubmitting by uiaStepPasswordViewModel.isSubmitting.collectAsState()
        // Enter submits, with no guard beyond the one the view model has.
        val tabToNextAndEnterSend = TabInTextField(!isSubmitting) {
            uiaStepPasswordViewModel.submit()
        }
        // UiaModalBox frames the content; all layout happens in UiaPasswordInputContent.
        UiaModalBox {
            UiaPasswordInputContent(i18n, error, isSubmitting, uiaStepPasswordViewModel, tabToNextAndEnterSend)
        }
    }
}

// Content of the password step inside the UIA modal box.
@Composable
private fun UiaPasswordInputContent(
    i18n: I18nView,
    error: String?,
    isSubmitting: Boolean,
    uiaStepPasswordViewModel: UiaStepPasswordViewModel,
    tabToNextAndEnterSend: Modifier,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        UiaHeading(i18n.uiaPasswordTitle())

        // ErrorView is composed only while the view model reports an error.
        if (error != null) {
            ErrorView(error)
        }
        // The spinner sits between the error and the fields for as long as a submit is running.
        if (isSubmitting)
            LoadingSpinner()

        Spacer(Modifier.height(20.dp))

        // Username and password take their values from the view model's states through
        // collectAsTextFieldValueState and both carry the shared modifier.
        MatrixUsername(
            uiaStepPasswordViewModel.username.collectAsTextFieldValueState(),
            i18n.addMatrixClientMatrixUsername(),
            modifier = tabToNextAndEnterSend
        )

        Spacer(Modifier.height(20.dp))
        PasswordField(
            uiaStepPasswordViewModel.password.collectAsTextFieldValueState(),
            modifier = tabToNextAndEnterSend,
            passwordPlaceholder = { Text(text = i18n.uiaPasswordPasswordLabel()) }
        )
        Spacer(Modifier.height(40.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel has no enabled flag here, so it stays clickable while a submit runs.
            ThemedButton(
                remember(uiaStepPasswordViewModel) { uiaStepPasswordViewModel::cancel },
                style = MaterialTheme.components.commonButton,
                content = { Text(text = i18n.commonCancel()) },
            )
            // Next is disabled during a submit, so the button can't start a second one while the
            // first is pending.
            val submitEnabled = !isSubmitting
            // remember keyed on the view model reuses the bound submit reference until a different
            // step model arrives.
            ThemedButton(
                remember(uiaStepPasswordViewModel) { uiaStepPasswordViewModel::submit },
                style = MaterialTheme.components.primaryButton,
                enabled = submitEnabled,
                content = { Text(text = i18n.commonNext()) },
            )
        }
    }
}
