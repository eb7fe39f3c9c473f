/*
 * Maps each step of the injected step list to a WizardStep, holding its title and content as
 * lambdas, and hands any step it does not know to the injected AdditionalAccountSetupWizardStep.
 * The mapped list is drawn by Wizard. The self-verification slot of the same view model is drawn
 * after the Wizard in one box, so a running verification covers the wizard.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.common.Wizard
import de.taldevel.messenger.compose.view.common.WizardNavigationButton
import de.taldevel.messenger.compose.view.common.WizardStep
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.root.SelfVerificationOverlay
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.trixnity.messenger.viewmodel.settings.AccountSetupWizardViewModel

/**
 * The account-setup wizard after the first login, with the steps of [AccountSetupWizardStepList]: the
 * built-in ones are drawn here, any other one by the app's [AdditionalAccountSetupWizardStep].
 */
@Composable
fun AccountSetupWizard(viewModel: AccountSetupWizardViewModel) {
    val i18n = get<I18nView>()
    val stepList = get<AccountSetupWizardStepList>()
    val additionalStep = get<AdditionalAccountSetupWizardStep>()
    // The list is built once per view model and not on each recomposition. Titles and contents are
    // lambdas, so their texts are still read when they are drawn.
    val steps = remember(viewModel) {
        // The wizard shows the steps in the order stepList.steps gives them.
        stepList.steps.map { step ->
            when (step) {
                AccountSetupWizardStep.ExplanationStep ->
                    WizardStep(step.stepId, { i18n.accountSetupWizardTitle() }, { Text(i18n.accountSetupWizardExplanation()) })

                AccountSetupWizardStep.PrivacySettingsStep ->
                    WizardStep(step.stepId, { i18n.settingsPrivacy() }, { PrivacySettingsContent(viewModel.privacySettingsViewModel) })

                AccountSetupWizardStep.NotificationSettingsStep -> WizardStep(step.stepId, { i18n.settingsNotifications() }, {
                    // Only this step's content scrolls by itself, because the notification
                    // settings can be taller than the screen.
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        NotificationsSettingsContent(viewModel.notificationSettingsViewModel)
                    }
                })

                AccountSetupWizardStep.VerificationStep -> WizardStep(step.stepId, { i18n.selfVerificationTitle() }, {
                    Column {
                        Text(i18n.selfVerificationHelp())
                        // The button only calls verify. Anything that run produces is drawn from
                        // selfVerificationSlot at the end of this function.
                        ThemedButton(onClick = viewModel::verify, style = MaterialTheme.components.commonButton) {
                            Text(i18n.selfVerificationTitle())
                        }
                    }
                })

                // This is the only step that replaces the next button, and that replacement calls
                // finish. The other built-in steps keep Wizard's default button.
                AccountSetupWizardStep.ConfirmationStep -> WizardStep(
                    step.stepId, { i18n.accountSetupWizardTitle() }, { Text(i18n.accountSetupWizardReady()) },
                    nextButton = { WizardNavigationButton.Standard(i18n.accountSetupWizardFinish(), onClick = { viewModel.finish() }) },
                )

                else -> additionalStep.create(viewModel, step)
            }
        }
    }
    // The overlay comes after Wizard in the Box, so it is drawn over the wizard.
    Box(Modifier.fillMaxSize()) {
        Wizard(steps)
        SelfVerificationOverlay(viewModel.selfVerificationSlot)
    }
}
