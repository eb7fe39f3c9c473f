/*
 * Draws a check-mark icon labelled with the localized add-members text, invoked directly as a
 * composable.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.i18n.I18nView

internal class AddMembersIcon(private val i18n: I18nView) {
    @Composable
    operator fun invoke() {
        // The second argument is the content description that screen readers announce.
        Icon(Icons.Default.Check, i18n.addMembers())
    }
}
