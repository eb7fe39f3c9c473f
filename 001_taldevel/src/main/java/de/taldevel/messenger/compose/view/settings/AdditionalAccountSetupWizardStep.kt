/*
 * Factory contract that turns a view model and a step into a WizardStep.
 */
package de.taldevel.messenger.compose.view.settings

import de.taldevel.messenger.compose.view.common.WizardStep

interface AdditionalAccountSetupWizardStep {
    fun <T: Any> create(viewModel: T, step: AccountSetupWizardStep): WizardStep
}
