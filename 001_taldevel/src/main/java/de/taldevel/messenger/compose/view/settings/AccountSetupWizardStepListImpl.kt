/*
 * Supplies the five predefined wizard steps as a read-only list, built once per instance.
 */
package de.taldevel.messenger.compose.view.settings

class AccountSetupWizardStepListImpl : AccountSetupWizardStepList {

    /**
     * Explanation comes first and confirmation last, and each entry is the shared data object
     * itself.
     */
    override val steps: List<AccountSetupWizardStep> = listOf(
        AccountSetupWizardStep.ExplanationStep,
        AccountSetupWizardStep.PrivacySettingsStep,
        AccountSetupWizardStep.NotificationSettingsStep,
        AccountSetupWizardStep.VerificationStep,
        AccountSetupWizardStep.ConfirmationStep,
    )
}
