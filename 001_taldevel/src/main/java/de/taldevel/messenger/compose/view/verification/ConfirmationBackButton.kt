/*
 * Renders a back button in the common button style, labelled through ConfirmationBackButtonLabel,
 * whose click closes the self-verification model without any other step.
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
internal fun CustomButtonScope.ConfirmationBackButton(
    model: SelfVerificationViewModel,
    i18n: I18nView,
) {
    // The click lambda is remembered keyed on the model, so recompositions reuse one callback
    // until a different model instance is passed in.
    ThemedButton(
        onClick = remember(model) {
            {
                model.close()
            }
        },
        style = MaterialTheme.components.commonButton,
        content = { ConfirmationBackButtonLabel(i18n) }
    )
}
