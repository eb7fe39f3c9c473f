/*
 * Supports no view model type, so every create call throws IllegalArgumentException.
 */
package de.taldevel.messenger.compose.view.connecting

import de.taldevel.messenger.compose.view.common.WizardStep

class AdditionalConnectingWizardStepImpl : AdditionalConnectingWizardStep {

    override fun <T : Any> create(viewModel: T): WizardStep {
        // The message uses the class's simpleName, which prints null for anonymous classes.
        throw IllegalArgumentException("Do not know how to create a step with ${viewModel::class.simpleName}")
    }
}
