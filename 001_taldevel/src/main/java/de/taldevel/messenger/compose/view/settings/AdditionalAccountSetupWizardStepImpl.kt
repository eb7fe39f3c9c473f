/*
 * Default factory that supports no step at all: create throws for every input.
 */
package de.taldevel.messenger.compose.view.settings

import de.taldevel.messenger.compose.view.common.WizardStep

class AdditionalAccountSetupWizardStepImpl : AdditionalAccountSetupWizardStep {
    override fun <T: Any> create(viewModel: T, step: AccountSetupWizardStep): WizardStep {
        // The message names the step's runtime class, and the view model is never read.
        throw IllegalArgumentException("Creating an AccountSetupWizard step with ${step::class} is unsupported and requires an implementation")
    }
}
