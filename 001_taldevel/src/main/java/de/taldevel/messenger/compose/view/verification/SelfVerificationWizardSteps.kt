/*
 * Builds each page of a self-verification wizard as separate lambdas for title, content, next
 * button and back button. The pages are help, choice of method, recovery key, passphrase, reset
 * confirmation and success. Pages move by writing a step id into currentStepId. The chosen method,
 * the typed key or passphrase and the reset checkbox live in MutableState objects the caller
 * passes in, so a next lambda reads what its content lambda wrote. The recovery key, passphrase
 * and reset pages reach the success page only through the callback given to the view model's
 * unlock or resetRecoveryKey.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.common.PasswordField
import de.taldevel.messenger.compose.view.common.WizardNavigationButton
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.messenger.compose.view.verification.SelfVerificationMethodsListEntries.SelectProceedWithoutVerification
import de.taldevel.messenger.compose.view.verification.SelfVerificationMethodsListEntries.SelectResetRecoveryKey
import de.taldevel.messenger.compose.view.verification.SelfVerificationMethodsListEntries.SelectSelfVerificationMethod
import de.taldevel.messenger.compose.view.verification.SelfVerificationWizardViewImpl.SelfVerificationWizardStep.SelfVerificationWizardMethods
import de.taldevel.messenger.compose.view.verification.SelfVerificationWizardViewImpl.SelfVerificationWizardStep.SelfVerificationWizardPassphrase
import de.taldevel.messenger.compose.view.verification.SelfVerificationWizardViewImpl.SelfVerificationWizardStep.SelfVerificationWizardRecoveryKey
import de.taldevel.messenger.compose.view.verification.SelfVerificationWizardViewImpl.SelfVerificationWizardStep.SelfVerificationWizardResetRecoveryKeyConfirmation
import de.taldevel.messenger.compose.view.verification.SelfVerificationWizardViewImpl.SelfVerificationWizardStep.SelfVerificationWizardVerificationConfirmation
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationViewModel
import kotlinx.coroutines.flow.StateFlow
import net.alvetra.trixnity.client.verification.SelfVerificationMethod

/**
 * The body of a page, drawn inside the wizard's BoxWithConstraints.
 */
private typealias Content = @Composable BoxWithConstraintsScope.() -> Unit
/**
 * The button is built during composition, so its enabled state and its click handler use the state
 * values read in that composition.
 */
private typealias StepButton = @Composable () -> WizardNavigationButton

/** A Standard button that moves to the step [stepId]. */
private fun goTo(stepId: String): StepButton = { WizardNavigationButton.Standard(onClick = { currentStepId.value = stepId }) }

/**
 * Draws nothing while the view model's error is null, so the recovery key and passphrase pages
 * only grow when an error is present.
 */
@Composable
private fun Error(selfVerificationViewModel: SelfVerificationViewModel) =
    selfVerificationViewModel.error.collectAsState().value?.let { ErrorView(it) }

/** A choice's row, dimmed when not [enabled], and [extra] below it. */
internal fun entryContainerContent(
    enabled: Boolean,
    onSelected: () -> Unit,
    content: @Composable RowScope.() -> Unit,
    extra: @Composable () -> Unit,
): @Composable () -> Unit = {
    Column(Modifier.fillMaxWidth().padding(MaterialTheme.messengerDpConstants.small).alpha(if (enabled) 1f else 0.5f)) {
        // The caller's content is laid out in one vertically centred row, and extra is drawn below
        // that row.
        Row(verticalAlignment = Alignment.CenterVertically, content = content)
        extra()
    }
}

/**
 * The help page is titled with the general self-verification title.
 */
internal fun selfVerificationWizardHelpStepTitle(i18n: I18nView): @Composable () -> String = { i18n.selfVerificationTitle() }

internal fun selfVerificationWizardHelpStepContent(isVerified: StateFlow<Boolean>, i18n: I18nView): Content = {
    Column {
        Text(i18n.selfVerificationHelp())
        // The already-verified note is added only while isVerified is true.
        if (isVerified.collectAsState().value) Text(i18n.selfVerificationAlreadyVerified())
    }
}

/**
 * Next closes the wizard only when the session is already verified and this is not a redo. In
 * every other case, for example when verified with isRedo true, it is a default Standard button.
 */
internal fun selfVerificationWizardHelpStepNext(
    isVerified: StateFlow<Boolean>,
    selfVerificationViewModel: SelfVerificationViewModel,
    i18n: I18nView,
): StepButton = {
    if (isVerified.collectAsState().value && !selfVerificationViewModel.isRedo)
        WizardNavigationButton.Standard(i18n.commonClose(), onClick = { selfVerificationViewModel.close() })
    else WizardNavigationButton.Standard()
}

/**
 * On the first page, the back button is labelled "later" and closes the wizard instead of going
 * back.
 */
internal fun selfVerificationWizardHelpStepBack(selfVerificationViewModel: SelfVerificationViewModel, i18n: I18nView): StepButton =
    { WizardNavigationButton.Standard(i18n.selfVerificationLater(), onClick = { selfVerificationViewModel.close() }) }

/**
 * The method page is titled with its own methods title.
 */
internal fun selfVerificationWizardMethodStepTitle(i18n: I18nView): @Composable () -> String = { i18n.selfVerificationMethodsTitle() }

internal fun selfVerificationWizardMethodStepContent(
    selfVerificationViewModel: SelfVerificationViewModel,
    verificationMethodsLoaded: StateFlow<Boolean>,
    i18n: I18nView,
    view: SelfVerificationWizardViewImpl,
    verificationMethod: MutableState<SelfVerificationMethodsListEntries?>,
): Content = {
    if (!verificationMethodsLoaded.collectAsState().value) LoadingSpinner()
    else Column(Modifier.verticalScroll(rememberScrollState())) {
        // Each method from the view model becomes one entry, and reset and
        // proceed-without-verification are always added after them. For example, two methods give
        // four radio rows.
        val methods = selfVerificationViewModel.verificationMethods.collectAsState().value
        (methods.map { SelectSelfVerificationMethod(it) } + SelectResetRecoveryKey + SelectProceedWithoutVerification).forEach { entry ->
            val select = { verificationMethod.value = entry }
            // Clicking the radio button and selecting the entry both set verificationMethod to
            // this entry. An entry counts as selected when it is equal to the stored value.
            view.EntryContainer(
                content = {
                    RadioButton(selected = verificationMethod.value == entry, onClick = select)
                    Text(
                        when (entry) {
                            is SelectSelfVerificationMethod -> when (entry.method) {
                                is SelfVerificationMethod.CrossSignedDeviceVerification -> i18n.selfVerificationMethodDevice()
                                is SelfVerificationMethod.AesHmacSha2RecoveryKey -> i18n.selfVerificationMethodRecoveryKey()
                                is SelfVerificationMethod.AesHmacSha2RecoveryKeyWithPbkdf2Passphrase -> i18n.selfVerificationMethodPassphrase()
                            }

                            // These two fixed entries need no method lookup, so they map straight
                            // to their labels.
                            SelectResetRecoveryKey -> i18n.selfVerificationReset()
                            SelectProceedWithoutVerification -> i18n.selfVerificationLater()
                        }
                    )
                },
                extra = {},
                onSelected = select,
                enabled = true,
            )
        }
    }
}

/**
 * Next is disabled until the methods have loaded and an entry is picked.
 */
internal fun selfVerificationWizardMethodStepNext(
    verificationMethodsLoaded: StateFlow<Boolean>,
    verificationMethod: MutableState<SelfVerificationMethodsListEntries?>,
    selfVerificationViewModel: SelfVerificationViewModel,
    i18n: I18nView,
): StepButton = {
    val entry = verificationMethod.value
    WizardNavigationButton.Standard(enabled = verificationMethodsLoaded.collectAsState().value && entry != null, onClick = {
        when (entry) {
            is SelectSelfVerificationMethod -> when (entry.method) {
                is SelfVerificationMethod.CrossSignedDeviceVerification -> selfVerificationViewModel.verifyWithDevice()
                is SelfVerificationMethod.AesHmacSha2RecoveryKey -> currentStepId.value = SelfVerificationWizardRecoveryKey.stepId
                is SelfVerificationMethod.AesHmacSha2RecoveryKeyWithPbkdf2Passphrase ->
                    currentStepId.value = SelfVerificationWizardPassphrase.stepId
            }

            // Reset first shows the confirmation page; proceed-without-verification closes the
            // wizard.
            SelectResetRecoveryKey -> currentStepId.value = SelfVerificationWizardResetRecoveryKeyConfirmation.stepId
            SelectProceedWithoutVerification -> selfVerificationViewModel.close()
            // verificationMethod is nullable, so the when must cover null; the disabled button
            // keeps this branch from doing anything.
            null -> {}
        }
    })
}

/**
 * The back button on the method page is a default Standard button.
 */
internal fun selfVerificationWizardMethodStepBack(selfVerificationViewModel: SelfVerificationViewModel, i18n: I18nView): StepButton =
    { WizardNavigationButton.Standard() }

/**
 * The recovery key page is titled with its own title.
 */
internal fun selfVerificationWizardRecoveryKeyStepTitle(i18n: I18nView): @Composable () -> String = { i18n.selfVerificationRecoveryKeyTitle() }

internal fun selfVerificationWizardRecoveryKeyStepContent(
    selfVerificationViewModel: SelfVerificationViewModel,
    i18n: I18nView,
    recoveryKey: MutableState<String>,
): Content = {
    Column {
        // The key is kept as a plain String, and the text field shows it unmasked.
        OutlinedTextField(
            value = recoveryKey.value,
            onValueChange = { recoveryKey.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(i18n.selfVerificationRecoveryKey()) },
        )
        // Errors from unlock, if the view model sets one, appear under the field.
        Error(selfVerificationViewModel)
    }
}

/**
 * Next stays disabled until the key has non-blank text: "   " keeps it disabled, while " x"
 * enables it.
 */
internal fun selfVerificationWizardRecoveryKeyStepNext(
    selfVerificationViewModel: SelfVerificationViewModel,
    recoveryKey: MutableState<String>,
    i18n: I18nView,
): StepButton = {
    WizardNavigationButton.Standard(enabled = recoveryKey.value.isNotBlank(), onClick = {
        val stepId = currentStepId
        selfVerificationViewModel.unlock(recoveryKey.value, isPassphrase = false) {
            // The state object read at click time is held in stepId, and the unlock callback
            // writes the success page's id into it. Until the callback runs, this page stays.
            stepId.value = SelfVerificationWizardVerificationConfirmation.stepId
        }
    })
}

/**
 * Back goes to the method page, and the typed key stays in recoveryKey.
 */
internal fun selfVerificationWizardRecoveryKeyStepBack(selfVerificationViewModel: SelfVerificationViewModel, i18n: I18nView): StepButton =
    goTo(SelfVerificationWizardMethods.stepId)

/**
 * The passphrase page is titled with its own title.
 */
internal fun selfVerificationWizardPassphraseStepTitle(i18n: I18nView): @Composable () -> String = { i18n.selfVerificationPassphraseTitle() }

internal fun selfVerificationWizardPassphraseStepContent(
    selfVerificationViewModel: SelfVerificationViewModel,
    i18n: I18nView,
    passphrase: MutableState<TextFieldValue>,
): Content = {
    Column {
        // The passphrase goes into a PasswordField backed by a TextFieldValue state.
        PasswordField(passphrase, Modifier.fillMaxWidth(), passwordPlaceholder = { Text(i18n.selfVerificationPassphrase()) })
        // The same error display as on the recovery key page.
        Error(selfVerificationViewModel)
    }
}

/**
 * Unlike the recovery key page, this checks isNotEmpty, so a passphrase of a single space enables
 * Next.
 */
internal fun selfVerificationWizardPassphraseStepNext(
    selfVerificationViewModel: SelfVerificationViewModel,
    passphrase: MutableState<TextFieldValue>,
    i18n: I18nView,
): StepButton = {
    WizardNavigationButton.Standard(enabled = passphrase.value.text.isNotEmpty(), onClick = {
        val stepId = currentStepId
        selfVerificationViewModel.unlock(passphrase.value.text, isPassphrase = true) {
            // As on the recovery key page, only the unlock callback moves on. Here isPassphrase is
            // true.
            stepId.value = SelfVerificationWizardVerificationConfirmation.stepId
        }
    })
}

/**
 * Back goes to the method page.
 */
internal fun selfVerificationWizardPassphraseStepBack(selfVerificationViewModel: SelfVerificationViewModel, i18n: I18nView): StepButton =
    goTo(SelfVerificationWizardMethods.stepId)

/**
 * The reset page reuses the reset label as its title.
 */
internal fun selfVerificationWizardResetRecoveryKeyConfirmationStepTitle(i18n: I18nView): @Composable () -> String =
    { i18n.selfVerificationReset() }

internal fun selfVerificationWizardResetRecoveryKeyConfirmationStepContent(i18n: I18nView, accepted: MutableState<Boolean>): Content = {
    Column {
        Text(i18n.selfVerificationResetWarning())
        // The whole row is toggleable, so a click on the text flips accepted as well.
        Row(Modifier.toggleable(accepted.value) { accepted.value = it }, verticalAlignment = Alignment.CenterVertically) {
            // onCheckedChange is null, so the checkbox only shows the state, and the row's
            // toggleable handles clicks.
            Checkbox(checked = accepted.value, onCheckedChange = null)
            Text(i18n.selfVerificationResetAccept())
        }
    }
}

/**
 * The button carries the reset label and stays disabled until the warning is accepted.
 * resetRecoveryKey's callback moves to the success page.
 */
internal fun selfVerificationWizardResetRecoveryKeyConfirmationStepNext(
    accepted: MutableState<Boolean>,
    selfVerificationViewModel: SelfVerificationViewModel,
    i18n: I18nView,
): StepButton = {
    WizardNavigationButton.Standard(i18n.selfVerificationReset(), enabled = accepted.value, onClick = {
        val stepId = currentStepId
        selfVerificationViewModel.resetRecoveryKey { stepId.value = SelfVerificationWizardVerificationConfirmation.stepId }
    })
}

/**
 * Back goes to the method page, and the accepted state is kept.
 */
internal fun selfVerificationWizardResetRecoveryKeyConfirmationStepBack(i18n: I18nView): StepButton =
    goTo(SelfVerificationWizardMethods.stepId)

/**
 * The success page is titled with the verified title.
 */
internal fun selfVerificationWizardVerificationConfirmationStepTitle(i18n: I18nView): @Composable () -> String =
    { i18n.selfVerificationVerifiedTitle() }

/** The success, with the new recovery key after a reset. */
internal fun selfVerificationWizardVerificationConfirmationStepContent(
    selfVerificationViewModel: SelfVerificationViewModel,
    i18n: I18nView,
): Content = {
    Column {
        Text(i18n.verificationSuccess())
        // The new key appears only when newRecoveryKey is non-null, which the view model's reset
        // flow decides.
        selfVerificationViewModel.newRecoveryKey.collectAsState().value?.let {
            Text(i18n.selfVerificationNewRecoveryKey())
            // The key is in a SelectionContainer in monospace, so it can be selected and copied.
            SelectionContainer { Text(it, fontFamily = FontFamily.Monospace) }
        }
    }
}

/**
 * The button for the success page comes from confirmationNextNavigationButton.
 */
internal fun selfVerificationWizardVerificationConfirmationStepNext(
    selfVerificationViewModel: SelfVerificationViewModel,
    i18n: I18nView,
): StepButton = { confirmationNextNavigationButton(selfVerificationViewModel, i18n) }

/**
 * The back button for the success page comes from confirmationBackNavigationButton.
 */
internal fun selfVerificationWizardVerificationConfirmationStepBack(
    selfVerificationViewModel: SelfVerificationViewModel,
    i18n: I18nView,
): StepButton = { confirmationBackNavigationButton(selfVerificationViewModel, i18n) }
