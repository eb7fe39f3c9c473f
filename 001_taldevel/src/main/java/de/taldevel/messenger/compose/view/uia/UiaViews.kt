/*
 * Shows user-interactive authentication steps inside a fixed dialog, with one view class per step
 * kind. Every step except the bare modal box goes through UiaStep, which collects the step's error
 * and isSubmitting flows. UiaStep draws the shared frame and the cancel button, and hands one
 * key-handling modifier to the step's own fields. Steps with two phases (e-mail, phone) switch
 * both the primary button's label and its action on the view model's isTokenRequested flag. Only
 * the view model's cancel leaves the dialog.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.CloseModalButton
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.common.MessengerModalButtonRow
import de.taldevel.messenger.compose.view.common.NextButton
import de.taldevel.messenger.compose.view.common.TabInTextField
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaActionConfirmationViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepDummyViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepEmailIdentityViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepFallbackViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepMsisdnViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepRegistrationTokenViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepViewModel

/**
 * A dialog over the screen that asked for authentication; only the step's own cancel closes it.
 */
class UiaModalBoxViewImpl : UiaModalBoxView {
    /**
     * With usePlatformDefaultWidth off, the Surface alone sets the width. Padding comes first and
     * widthIn caps the rest at 560dp, so a wide window gets a 560dp card and a narrow one gets the
     * full width minus the padding on each side.
     */
    @Composable
    override fun create(content: @Composable (BoxScope.() -> Unit)) {
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            Surface(
                modifier = Modifier
                    .padding(MaterialTheme.messengerDpConstants.small * 2)
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(),
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                // Passes content straight to a Box so it gets the BoxScope receiver that the
                // create signature promises.
                Box(content = content)
            }
        }
    }
}

/** The title of a UIA step. */
@Composable
fun UiaHeading(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleLarge)
}

/**
 * The frame of a step: heading, error, spinner, [content], then cancel and [next] (a button
 * calling [onNext], none when null).
 */
@Composable
private fun UiaStep(
    title: String,
    step: UiaStepViewModel,
    next: String?,
    onNext: () -> Unit,
    content: @Composable ColumnScope.(tabToNextAndEnterSend: Modifier) -> Unit,
) {
    // error and isSubmitting are collected here, so each step view gets the heading, error and
    // spinner without collecting them itself.
    val i18n = get<I18nView>()
    val error by step.error.collectAsState()
    val isSubmitting by step.isSubmitting.collectAsState()
    // The flag given to TabInTextField is false when there is no next button or a request is in
    // flight, so key handling cannot call onNext when the button couldn't be pressed either.
    val tabToNextAndEnterSend = TabInTextField(next != null && !isSubmitting, onNext)
    UiaModalBox {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small),
        ) {
            // Error and spinner are separate checks, so both show when an error is set during a
            // submit.
            UiaHeading(title)
            error?.let { ErrorView(it) }
            if (isSubmitting) LoadingSpinner()
            // The step's content receives the same modifier for each of its fields, so key
            // handling is identical in each.
            content(tabToNextAndEnterSend)
            // Cancel is never disabled, even while submitting; the primary button is left out when
            // next is null and is disabled while a request is in flight.
            MessengerModalButtonRow(
                secondaryAction = { CloseModalButton(onClick = step::cancel, text = i18n.commonCancel()) },
                primaryAction = { if (next != null) NextButton(text = next, enabled = !isSubmitting, onClick = onNext) },
            )
        }
    }
}

@Composable
private fun UiaTextField(
    textFieldViewModel: TextFieldViewModel,
    label: String,
    modifier: Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Each edit is written back into the state from collectAsTextFieldValueState, which is the
    // same state the field reads its value from.
    val text = textFieldViewModel.collectAsTextFieldValueState()
    // The caller's modifier is chained after fillMaxWidth, so the key handling from UiaStep
    // applies on top of the full width.
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier.fillMaxWidth().then(modifier),
        singleLine = true,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/**
 * The action to confirm, and one button for each way the server offers (or one to go on).
 */
class UiaActionConfirmationViewImpl : UiaActionConfirmationView {
    @Composable
    override fun create(viewModel: UiaActionConfirmationViewModel) {
        val i18n = get<I18nView>()
        // ways is a list of stage lists. An empty list means there is nothing to choose, and the
        // Next button then calls confirm() without an index.
        val ways by viewModel.ways.collectAsState()
        val isSubmitting by viewModel.isSubmitting.collectAsState()
        // When ways is non-empty, next is null, so there is no Next button and key handling is
        // off. The per-way buttons below are the only way forward.
        UiaStep(
            title = i18n.uiaActionConfirmationTitle(),
            step = viewModel,
            next = if (ways.isEmpty()) i18n.commonNext() else null,
            onNext = { viewModel.confirm() },
        ) {
            viewModel.description?.let { Text(it) }
            if (ways.isNotEmpty()) Text(i18n.uiaActionConfirmationChoose())
            // The button at position index calls confirm(index). For ways [[a], [b, c]], two
            // buttons appear, and the second one is labelled with the names of b and c joined by "
            // + ".
            ways.forEachIndexed { index, stages ->
                ThemedButton(
                    onClick = { viewModel.confirm(index) },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.components.commonButton,
                    enabled = !isSubmitting,
                ) {
                    Text(stages.joinToString(" + ") { i18n.uiaStageName(it) })
                }
            }
        }
    }
}

/**
 * The token field gets UiaStep's modifier, and Next calls submit.
 */
class UiaRegistrationTokenViewImpl : UiaRegistrationTokenView {
    @Composable
    override fun create(model: UiaStepRegistrationTokenViewModel) {
        val i18n = get<I18nView>()
        UiaStep(i18n.uiaRegistrationTokenTitle(), model, i18n.commonNext(), model::submit) {
            RegistrationToken(model, it)
        }
    }
}

/** The dummy stage is sent by itself; the user sees it only while it is sent or when it failed. */
class UiaDummyStepViewImpl : UiaDummyStepView {
    @Composable
    override fun create(viewModel: UiaStepDummyViewModel) {
        val i18n = get<I18nView>()
        // The content is empty, so only the heading, error, spinner and the Next and Cancel
        // buttons appear.
        UiaStep(i18n.uiaDummyTitle(), viewModel, i18n.commonNext(), viewModel::submit) {}
    }
}

/**
 * The Done button calls done. The open button has no enabled flag, so it stays usable while a
 * submit is running.
 */
class UiaFallbackFlowViewImpl : UiaFallbackFlowView {
    @Composable
    override fun create(uiaStepFallbackViewModel: UiaStepFallbackViewModel) {
        val i18n = get<I18nView>()
        val isAwaiting by uiaStepFallbackViewModel.isAwaiting.collectAsState()
        UiaStep(
            i18n.uiaFallbackTitle(),
            uiaStepFallbackViewModel,
            i18n.uiaFallbackDone(),
            uiaStepFallbackViewModel::done,
        ) {
            // While isAwaiting is true, the explanation text is replaced by the waiting text.
            Text(if (isAwaiting) i18n.uiaFallbackAwaiting() else i18n.uiaFallbackExplanation())
            ThemedButton(
                onClick = uiaStepFallbackViewModel::openFallback,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.components.commonButton,
            ) {
                Text(i18n.uiaFallbackOpen())
            }
        }
    }
}

/** First the address and sending the e-mail, then going on once its link was opened. */
class UiaEmailIdentityStepViewImpl : UiaEmailIdentityStepView {
    @Composable
    override fun create(viewModel: UiaStepEmailIdentityViewModel) {
        val i18n = get<I18nView>()
        val isTokenRequested by viewModel.isTokenRequested.collectAsState()
        // The button label and its action switch together. Before the token is requested, the
        // button sends the e-mail through requestToken; afterwards, Next calls submit.
        UiaStep(
            i18n.uiaEmailIdentityTitle(),
            viewModel,
            if (isTokenRequested) i18n.commonNext() else i18n.uiaEmailIdentitySend(),
            if (isTokenRequested) viewModel::submit else viewModel::requestToken,
        ) {
            // Once the token is requested, the address field is gone and the text shows the
            // address typed before, so it can no longer be edited here.
            if (isTokenRequested) Text(i18n.uiaEmailIdentityLinkSent(viewModel.email.value.text))
            else UiaTextField(viewModel.email, i18n.uiaEmailIdentityAddress(), it, KeyboardType.Email)
        }
    }
}

/** First the phone number and sending the code, then the code. */
class UiaMsisdnStepViewImpl : UiaMsisdnStepView {
    @Composable
    override fun create(uiaStepMsisdnViewModel: UiaStepMsisdnViewModel) {
        val i18n = get<I18nView>()
        val isTokenRequested by uiaStepMsisdnViewModel.isTokenRequested.collectAsState()
        // Like the e-mail step, the label and action switch on isTokenRequested, from requestToken
        // to submit.
        UiaStep(
            i18n.uiaMsisdnTitle(),
            uiaStepMsisdnViewModel,
            if (isTokenRequested) i18n.commonNext() else i18n.uiaMsisdnSend(),
            if (isTokenRequested) uiaStepMsisdnViewModel::submit else uiaStepMsisdnViewModel::requestToken,
        ) {
            if (isTokenRequested) {
                // The code field uses a number keyboard and replaces both earlier fields, so
                // country and number can't be changed after the code is sent.
                UiaTextField(uiaStepMsisdnViewModel.code, i18n.uiaMsisdnCode(), it, KeyboardType.Number)
            } else {
                // Country and phone number share the one key-handling modifier from UiaStep.
                UiaTextField(uiaStepMsisdnViewModel.country, i18n.uiaMsisdnCountry(), it)
                UiaTextField(uiaStepMsisdnViewModel.phoneNumber, i18n.uiaMsisdnPhoneNumber(), it, KeyboardType.Phone)
            }
        }
    }
}
