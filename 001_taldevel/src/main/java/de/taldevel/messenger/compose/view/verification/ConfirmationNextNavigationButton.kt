/*
 * Wraps ConfirmationNextButton in a custom WizardNavigationButton, the counterpart of the back
 * navigation button, supplying the CustomButtonScope its content requires.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.common.WizardNavigationButton
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationViewModel

@Composable
internal fun confirmationNextNavigationButton(
    model: SelfVerificationViewModel,
    i18n: I18nView,
): WizardNavigationButton = WizardNavigationButton.Custom { ConfirmationNextButton(model, i18n) }
