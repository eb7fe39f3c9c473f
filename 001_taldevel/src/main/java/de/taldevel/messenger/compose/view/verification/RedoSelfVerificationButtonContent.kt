/*
 * Renders a primary-styled themed button in a CustomButtonScope. Its click handler comes from
 * redoSelfVerificationAction for the given model, and its label comes from
 * RedoSelfVerificationButtonLabel.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.taldevel.messenger.compose.view.common.CustomButtonScope
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.viewmodel.verification.RedoSelfVerificationViewModel

@Composable
internal fun CustomButtonScope.RedoSelfVerificationButtonContent(
    model: RedoSelfVerificationViewModel,
    view: I18nView,
) {
    // Keyed on model, so the handler is rebuilt only when a different model instance arrives, not
    // on every recomposition.
    val onClick = remember(model) { redoSelfVerificationAction(model) }
    ThemedButton(
        onClick = onClick,
        style = MaterialTheme.components.primaryButton,
    ) {
        RedoSelfVerificationButtonLabel(view)
    }
}
