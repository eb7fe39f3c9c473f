@file:JvmName("EncryptedErrorTimelineElementViewKt")

package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView

/**
 * Shared body for every encrypted-error variant. The label comes from I18nView, so it follows the
 * active localisation rather than a fixed string.
 */
@Composable
fun EncryptedMessageErrorElement() {
    val i18n = DI.get<I18nView>()

    Text(
        i18n.messageContentNoDecryption(),
        modifier = Modifier.padding(10.dp),
        fontStyle = FontStyle.Italic,
        style = MaterialTheme.typography.bodySmall,
    )
}
