/*
 * Wraps ConfirmationBackButton in a custom WizardNavigationButton, so a wizard can place it as a
 * navigation slot that supplies the CustomButtonScope the button needs.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.common.WizardNavigationButton
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationViewModel

@Composable
internal fun confirmationBackNavigationButton(
    model: SelfVerificationViewModel,
    i18n: I18nView,
): WizardNavigationButton = WizardNavigationButton.Custom { ConfirmationBackButton(model, i18n) }
