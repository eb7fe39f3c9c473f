/*
 * Renders the self-verification screen for the user's own account. When the view model has an
 * active device-verification child, that flow is shown in place of the wizard. Otherwise a fixed
 * sequence of wizard steps is built. Each step builder assembles a WizardStep from separate title,
 * content, next-button and back-button helpers, all fed the same view model and I18nView. Some
 * builders create a mutableStateOf holder that both the step's content and its next button
 * receive, which links what the content holds to what the next button sees. The UIA switch for the
 * view model's uiaStack is composed after either branch.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.arkivanov.decompose.extensions.compose.subscribeAsState

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.Wizard
import de.taldevel.messenger.compose.view.common.WizardStep
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.messenger.compose.view.uia.UiaSwitch
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationViewModel

/**
 * Chooses between the device-verification flow and the self-verification wizard, and defines the
 * wizard's step identifiers and the step builders.
 */
class SelfVerificationWizardViewImpl : SelfVerificationWizardView {

    @Composable
    override fun create(selfVerificationViewModel: SelfVerificationViewModel, enabled: Boolean) {
        // subscribeAsState turns the view model's child slot into Compose state, so this function
        // recomposes when a child appears or goes away; a missing child yields null here.
        val deviceVerification = selfVerificationViewModel.deviceVerification.subscribeAsState().value.child?.instance
        // A non-null child instance takes priority; the wizard is composed only while there is no
        // device verification to show.
        if (deviceVerification != null) DeviceVerificationWizard(deviceVerification)
        else selfVerificationWizard(selfVerificationViewModel)
        UiaSwitch(selfVerificationViewModel.uiaStack)
    }

    /**
     * Base type for the step markers; stepId becomes the WizardStep id, so every step needs its
     * own distinct string.
     */
    open class SelfVerificationWizardStep(val stepId: String) {
        data object SelfVerificationWizardHelp : SelfVerificationWizardStep("SELF_VERIFICATION_WIZARD_HELP")
        data object SelfVerificationWizardMethods : SelfVerificationWizardStep("SELF_VERIFICATION_WIZARD_METHODS")
        data object SelfVerificationWizardRecoveryKey :
            SelfVerificationWizardStep("SELF_VERIFICATION_WIZARD_RECOVERY_KEY")

        data object SelfVerificationWizardPassphrase :
            SelfVerificationWizardStep("SELF_VERIFICATION_WIZARD_PASSPHRASE")

        data object SelfVerificationWizardVerificationConfirmation :
            SelfVerificationWizardStep("SELF_VERIFICATION_WIZARD_VERIFICATION_CONFIRMATION")

        data object SelfVerificationWizardResetRecoveryKeyConfirmation :
            SelfVerificationWizardStep("SELF_VERIFICATION_WIZARD_RESET_RECOVERY_KEY_CONFIRM")
    }

    @Composable
    private fun selfVerificationWizard(selfVerificationViewModel: SelfVerificationViewModel) {
        // I18nView is resolved from DI here and captured by the remembered step list below, so the
        // steps keep the instance that was resolved on first composition.
        val i18n: I18nView = DI.get()
        // The order of this list is the order in which the step definitions are handed to Wizard.
        val steps: List<SelfVerificationWizardStep> = listOf(
            SelfVerificationWizardStep.SelfVerificationWizardHelp,
            SelfVerificationWizardStep.SelfVerificationWizardMethods,
            SelfVerificationWizardStep.SelfVerificationWizardRecoveryKey,
            SelfVerificationWizardStep.SelfVerificationWizardPassphrase,
            SelfVerificationWizardStep.SelfVerificationWizardResetRecoveryKeyConfirmation,
            SelfVerificationWizardStep.SelfVerificationWizardVerificationConfirmation
        )
        // The steps are built inside a remember with no keys. The step list, and every
        // mutableStateOf holder made by the builders, is created on first composition and reused
        // on each recomposition.
        Wizard(
            steps = remember {
                // mapNotNull together with the else branch drops any SelfVerificationWizardStep
                // subclass that has no matching case. With the six markers listed above, all six
                // produce a step.
                steps.mapNotNull { step ->
                    when (step) {
                        is SelfVerificationWizardStep.SelfVerificationWizardHelp ->
                            selfVerificationWizardHelpStep(selfVerificationViewModel, step, i18n)

                        is SelfVerificationWizardStep.SelfVerificationWizardMethods ->
                            selfVerificationWizardMethodStep(
                                selfVerificationViewModel,
                                step,
                                i18n
                            )

                        is SelfVerificationWizardStep.SelfVerificationWizardRecoveryKey ->
                            selfVerificationWizardRecoveryKeyStep(selfVerificationViewModel, step, i18n)

                        is SelfVerificationWizardStep.SelfVerificationWizardPassphrase ->
                            selfVerificationWizardPassphraseStep(
                                selfVerificationViewModel,
                                step,
                                i18n
                            )

                        is SelfVerificationWizardStep.SelfVerificationWizardResetRecoveryKeyConfirmation ->
                            selfVerificationWizardResetRecoveryKeyConfirmationStep(
                                selfVerificationViewModel, step, i18n
                            )

                        is SelfVerificationWizardStep.SelfVerificationWizardVerificationConfirmation ->
                            selfVerificationWizardVerificationConfirmationStep(
                                selfVerificationViewModel,
                                step,
                                i18n
                            )

                        else -> null
                    }
                }
            }
        )
    }

    /**
     * Builds the help step, whose content and next button both depend on the view model's
     * isVerified value.
     */
    private fun selfVerificationWizardHelpStep(
        selfVerificationViewModel: SelfVerificationViewModel,
        step: SelfVerificationWizardStep,
        i18n: I18nView
    ): WizardStep {
        // Read once when the step is built; the same reference goes to both the content helper and
        // the next-button helper.
        val isVerified = selfVerificationViewModel.isVerified

        return WizardStep(
            id = step.stepId,
            title = selfVerificationWizardHelpStepTitle(i18n),
            content = selfVerificationWizardHelpStepContent(isVerified, i18n),
            nextButton = selfVerificationWizardHelpStepNext(isVerified, selfVerificationViewModel, i18n),
            backButton = selfVerificationWizardHelpStepBack(selfVerificationViewModel, i18n),
        )
    }

    /**
     * Builds the step for choosing a verification method. The selected method is held in a local
     * state holder, and this view instance is passed to the content as well.
     */
    private fun selfVerificationWizardMethodStep(
        selfVerificationViewModel: SelfVerificationViewModel,
        step: SelfVerificationWizardStep,
        i18n: I18nView
    ): WizardStep {
        // Starts as null, which means no method is chosen yet. This one holder goes to both the
        // content and the next button.
        val verificationMethod = mutableStateOf<SelfVerificationMethodsListEntries?>(null)
        // The loaded flag is passed to both the content and the next button, so both depend on the
        // same signal for whether the methods have arrived.
        val verificationMethodsLoaded = selfVerificationViewModel.verificationMethodsLoaded

        return WizardStep(
            id = step.stepId,
            title = selfVerificationWizardMethodStepTitle(i18n),
            content = selfVerificationWizardMethodStepContent(
                selfVerificationViewModel,
                verificationMethodsLoaded,
                i18n,
                this,
                verificationMethod
            ),
            nextButton = selfVerificationWizardMethodStepNext(
                verificationMethodsLoaded,
                verificationMethod,
                selfVerificationViewModel,
                i18n
            ),
            backButton = selfVerificationWizardMethodStepBack(selfVerificationViewModel, i18n),
        )
    }

    /**
     * Builds the recovery-key entry step. The typed key lives in a state holder that the content
     * and the next button share.
     */
    private fun selfVerificationWizardRecoveryKeyStep(
        selfVerificationViewModel: SelfVerificationViewModel,
        step: SelfVerificationWizardStep,
        i18n: I18nView
    ): WizardStep {
        // The key text starts empty. The next button receives this same holder, so it works with
        // whatever the content has put into it.
        val recoveryKey = mutableStateOf("")

        return WizardStep(
            id = step.stepId,
            title = selfVerificationWizardRecoveryKeyStepTitle(i18n),
            content = selfVerificationWizardRecoveryKeyStepContent(selfVerificationViewModel, i18n, recoveryKey),
            nextButton = selfVerificationWizardRecoveryKeyStepNext(selfVerificationViewModel, recoveryKey, i18n),
            backButton = selfVerificationWizardRecoveryKeyStepBack(selfVerificationViewModel, i18n),
        )
    }


    /**
     * Builds the passphrase step. Like the recovery-key step, its content and next button share
     * one state holder.
     */
    private fun selfVerificationWizardPassphraseStep(
        selfVerificationViewModel: SelfVerificationViewModel,
        step: SelfVerificationWizardStep,
        i18n: I18nView
    ): WizardStep {
        // A TextFieldValue is used here instead of a plain String, so the holder tracks the cursor
        // and selection along with the passphrase text.
        val passphrase = mutableStateOf(TextFieldValue(""))

        return WizardStep(
            id = step.stepId,
            title = selfVerificationWizardPassphraseStepTitle(i18n),
            content = selfVerificationWizardPassphraseStepContent(selfVerificationViewModel, i18n, passphrase),
            nextButton = selfVerificationWizardPassphraseStepNext(selfVerificationViewModel, passphrase, i18n),
            backButton = selfVerificationWizardPassphraseStepBack(selfVerificationViewModel, i18n),
        )
    }

    /**
     * Builds the step that confirms a recovery-key reset. Its back button takes only i18n and gets
     * no view model.
     */
    private fun selfVerificationWizardResetRecoveryKeyConfirmationStep(
        selfVerificationViewModel: SelfVerificationViewModel,
        step: SelfVerificationWizardStep,
        i18n: I18nView
    ): WizardStep {
        // Starts as false, so the acceptance begins unset each time this remembered step is first
        // built. The next button reads this same holder.
        val accepted = mutableStateOf(false)

        return WizardStep(
            id = step.stepId,
            title = selfVerificationWizardResetRecoveryKeyConfirmationStepTitle(i18n),
            content = selfVerificationWizardResetRecoveryKeyConfirmationStepContent(i18n, accepted),
            nextButton = selfVerificationWizardResetRecoveryKeyConfirmationStepNext(
                accepted,
                selfVerificationViewModel,
                i18n
            ),
            backButton = selfVerificationWizardResetRecoveryKeyConfirmationStepBack(i18n),
        )
    }

    /**
     * Builds the final confirmation step. It creates no local state and passes only the view model
     * and i18n to its helpers.
     */
    private fun selfVerificationWizardVerificationConfirmationStep(
        selfVerificationViewModel: SelfVerificationViewModel,
        step: SelfVerificationWizardStep,
        i18n: I18nView
    ): WizardStep {
        return WizardStep(
            id = step.stepId,
            title = selfVerificationWizardVerificationConfirmationStepTitle(i18n),
            content = selfVerificationWizardVerificationConfirmationStepContent(selfVerificationViewModel, i18n),
            nextButton = selfVerificationWizardVerificationConfirmationStepNext(selfVerificationViewModel, i18n),
            backButton = selfVerificationWizardVerificationConfirmationStepBack(selfVerificationViewModel, i18n),
        )
    }


    /**
     * Draws one selectable entry as a clickable Surface; a click calls onSelected.
     */
    @Composable
    internal fun EntryContainer(
        content: @Composable RowScope.() -> Unit,
        extra: @Composable () -> Unit,
        onSelected: () -> Unit,
        enabled: Boolean
    ) {
        // The Surface gets vertical padding from the theme's small dp constant and the button
        // pointer modifier. Its content comes from entryContainerContent, which also receives
        // enabled and onSelected, so the inner content and the surface both work from the same
        // callback.
        Surface(
            onClick = onSelected,
            modifier = Modifier.padding(vertical = MaterialTheme.messengerDpConstants.small).buttonPointerModifier(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
            content = entryContainerContent(enabled, onSelected, content, extra)
        )
    }
}
