@file:JvmName("RedactedTimelineElementViewKt")

package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.getDp
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.RedactedTimelineElementViewModel

@Composable
fun RedactedMessageElement(element: RedactedTimelineElementViewModel) {
    val view = get<I18nView>()
    // Collecting both flows as state recomposes the row whenever the message or the redaction time
    // changes.
    val message = element.message.collectAsState().value
    val redactedAt = element.redactedAt.collectAsState().value
    Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Icon(
            Icons.Outlined.Delete,
            view.commonDeleted(),
            Modifier.align(Alignment.CenterVertically).size(getDp(MaterialTheme.typography.bodySmall)),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "$message ($redactedAt)",
            modifier = Modifier.alignByBaseline(),
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
