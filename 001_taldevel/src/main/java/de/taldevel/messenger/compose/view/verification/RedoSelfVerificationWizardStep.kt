/*
 * Holds a model and view so that invoking the step in composition yields a custom wizard
 * navigation button showing RedoSelfVerificationButtonContent.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.common.WizardNavigationButton
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.verification.RedoSelfVerificationViewModel

internal class RedoSelfVerificationWizardStep(
    private val model: RedoSelfVerificationViewModel,
    private val view: I18nView,
) {
    @Composable
    operator fun invoke(): WizardNavigationButton {
        // The lambda must give a CustomButtonScope receiver, because the content is an extension
        // on that scope.
        return WizardNavigationButton.Custom { RedoSelfVerificationButtonContent(model, view) }
    }
}
