/*
 * Factory that turns a view model of any non-null type into a wizard step.
 */
package de.taldevel.messenger.compose.view.connecting

import de.taldevel.messenger.compose.view.common.WizardStep

interface AdditionalConnectingWizardStep {

    fun <T : Any> create(viewModel: T): WizardStep
}
