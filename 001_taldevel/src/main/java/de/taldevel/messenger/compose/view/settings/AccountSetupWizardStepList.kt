/*
 * Contract exposing the account setup wizard steps as an ordered list.
 */
package de.taldevel.messenger.compose.view.settings

interface AccountSetupWizardStepList {
    val steps: List<AccountSetupWizardStep>
}
