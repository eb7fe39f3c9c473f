/*
 * Compose views for verification, drawn from view models. The device view follows the view model's
 * Decompose child stack: when its active child changes, the new step fades in, and a when over its
 * Wrapper picks the step composable, whose buttons call back into that step's view model. The redo
 * view is a wizard of one step whose buttons close the view model or redo the self verification.
 * Two internal helpers supply that redo action and its label.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.stack.animation.fade
import com.arkivanov.decompose.extensions.compose.stack.animation.stackAnimation
import de.taldevel.messenger.compose.view.common.MiddleSpacer
import de.taldevel.messenger.compose.view.common.NextButton
import de.taldevel.messenger.compose.view.common.Wizard
import de.taldevel.messenger.compose.view.common.WizardNavigationButton
import de.taldevel.messenger.compose.view.common.WizardStep
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.verification.RedoSelfVerificationViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModel.Wrapper
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModel

/** Draws the self-verification wizard; [enabled] is whether it may be skipped. */
interface SelfVerificationWizardView {
    @Composable
    fun create(selfVerificationViewModel: SelfVerificationViewModel, enabled: Boolean)
}

/** The steps of a verification with another device, one at a time. */
class DeviceVerificationWizardViewImpl : DeviceVerificationWizardView {
    /**
     * A fixed title and spacer sit above the stack, so only the step area below them changes from
     * step to step.
     */
    @Composable
    override fun create(verificationViewModel: VerificationViewModel) {
        val i18n = get<I18nView>()
        Column(Modifier.padding(MaterialTheme.messengerDpConstants.small * 2)) {
            Text(i18n.deviceVerificationTitle(), style = MaterialTheme.typography.titleLarge)
            MiddleSpacer()
            // Children draws the stack's active child and cross-fades to the new one each time the
            // view model moves the stack to another step.
            Children(verificationViewModel.stack, animation = stackAnimation(fade())) { child ->
                Column(Modifier.fillMaxWidth()) {
                    // Wait, AcceptedByOtherClient and None match by equality and carry no view
                    // model. Every other case matches by type and uses its own view model for its
                    // step.
                    when (val step = child.instance) {
                        is Wrapper.Request -> {
                            // While the name flow holds null, the unknown-name text is shown;
                            // collectAsState redraws the request once a name arrives.
                            val name = step.viewModel.theirDisplayName.collectAsState().value ?: i18n.commonUnknown()
                            Text(i18n.userVerificationRequest(name))
                            NextButton(onClick = step.viewModel::next)
                        }

                        // Wait has no view model, so cancelling goes to the outer verification
                        // view model.
                        Wrapper.Wait -> DeviceVerificationWaitForOther(verificationViewModel::cancel)
                        is Wrapper.SelectVerificationMethod -> SelectVerificationMethod(step.viewModel)
                        is Wrapper.AcceptSasStart -> AcceptSasStart(step.viewModel)
                        is Wrapper.CompareEmojisOrNumbers -> Box { CompareEmojisOrNumbers(step.viewModel) }
                        is Wrapper.Success -> DeviceVerificationSuccess(step.viewModel)
                        is Wrapper.Rejected -> VerificationRejected(step.viewModel)
                        is Wrapper.Timeout -> VerificationTimeout(step.viewModel)
                        is Wrapper.Cancelled -> VerificationCancelled(step.viewModel)
                        Wrapper.AcceptedByOtherClient -> Text(i18n.userVerificationOtherDevice())
                        Wrapper.None -> {}
                    }
                }
            }
        }
    }
}

/** Offers to verify this already verified device again. */
class RedoSelfVerificationWizardViewImpl : RedoSelfVerificationWizardView {
    @Composable
    override fun create(redoSelfVerificationViewModel: RedoSelfVerificationViewModel) {
        val i18n = get<I18nView>()
        // The list holds exactly one step. Its next button is whatever
        // RedoSelfVerificationWizardStep builds from the view model and texts, invoked here, and
        // its back button closes the view model.
        Wizard(listOf(WizardStep(
            id = "REDO_SELF_VERIFICATION",
            title = { i18n.selfVerificationTitle() },
            content = { Text(i18n.selfVerificationAlreadyVerified()) },
            nextButton = { RedoSelfVerificationWizardStep(redoSelfVerificationViewModel, i18n)() },
            backButton = { WizardNavigationButton.Standard(i18n.commonClose(), onClick = { redoSelfVerificationViewModel.close() }) },
        )))
    }
}

/**
 * A bound reference: invoking it later calls redoSelfVerification on this same model.
 */
internal fun redoSelfVerificationAction(model: RedoSelfVerificationViewModel): () -> Unit = model::redoSelfVerification

/**
 * As a RowScope extension it can only be called inside row content, such as a button label.
 */
@Composable
internal fun RowScope.RedoSelfVerificationButtonLabel(view: I18nView) = Text(view.redoSelfVerification())
