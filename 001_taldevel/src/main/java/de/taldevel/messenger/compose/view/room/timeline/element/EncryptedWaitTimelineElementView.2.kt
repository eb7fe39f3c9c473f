package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.getDp

/**
 * Placeholder for an encrypted message: a lock icon followed by the wait-for-keys text.
 */
@Composable
fun EncryptedMessageWaitElement() {
    val i18n = DI.get<I18nView>()
    // The same gap is used for the outer padding and between the icon and the text.
    val spacing = 10.dp
    Row(
        modifier = Modifier.padding(spacing),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is sized from the bodySmall style so it matches the text, and is centred
        // vertically even though the row aligns to the top.
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = i18n.commonWaiting(),
            modifier = Modifier.align(Alignment.CenterVertically).size(MaterialTheme.typography.bodySmall.getDp()),
        )
        Spacer(modifier = Modifier.width(spacing))
        // The text aligns by its baseline, unlike the vertically centred icon.
        Text(
            text = i18n.messageContentWaitForKeys(),
            modifier = Modifier.alignByBaseline(),
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
