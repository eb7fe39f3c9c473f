/*
 * Shows the commonNext string from I18nView as the next button's label, callable only within a
 * RowScope.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.i18n.I18nView

@Composable
internal fun RowScope.ConfirmationNextButtonLabel(
    i18n: I18nView,
) {
    Text(i18n.commonNext())
}
