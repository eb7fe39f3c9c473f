/*
 * Defines the account setup wizard's steps as an open class that carries a string stepId. Five
 * singleton data objects are the predefined steps, and other classes can subclass it to add more.
 */
package de.taldevel.messenger.compose.view.settings

open class AccountSetupWizardStep(val stepId: String) {

    data object ExplanationStep: AccountSetupWizardStep("ACCOUNT_SETUP_WIZARD_EXPLANATION")
    data object PrivacySettingsStep: AccountSetupWizardStep("ACCOUNT_SETUP_WIZARD_PRIVACY")
    data object NotificationSettingsStep: AccountSetupWizardStep("ACCOUNT_SETUP_WIZARD_NOTIFICATION")
    data object VerificationStep: AccountSetupWizardStep("ACCOUNT_SETUP_WIZARD_VERIFICATION")
    data object ConfirmationStep: AccountSetupWizardStep("ACCOUNT_SETUP_WIZARD_CONFIRM")
}
