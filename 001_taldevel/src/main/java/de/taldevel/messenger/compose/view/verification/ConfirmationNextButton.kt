/*
 * Renders a primary-styled next button, labelled through ConfirmationNextButtonLabel, whose click
 * ends the verification flow, with the callback remembered per model instance.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.taldevel.messenger.compose.view.common.CustomButtonScope
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationViewModel

@Composable
internal fun CustomButtonScope.ConfirmationNextButton(
    model: SelfVerificationViewModel,
    i18n: I18nView,
) {
    ThemedButton(
        onClick = remember(model) {
            {
                // On each click the model is first sent back to its choose step and only then
                // closed; both calls always run, in that order.
                model.backToChoose()
                model.close()
            }
        },
        style = MaterialTheme.components.primaryButton,
        content = { ConfirmationNextButtonLabel(i18n) }
    )
}
