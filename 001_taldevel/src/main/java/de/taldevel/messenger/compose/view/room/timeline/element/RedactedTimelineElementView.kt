/*
 * Renders a timeline entry whose content was redacted, for the view model class given by supports.
 * waitFor suspends until the element's message flow holds a non-null value. Every create function
 * then draws the same RedactedMessageElement content. The two bubble variants differ only in the
 * isPreview flag passed to MessageBubble, and both reply variants wrap the content in a
 * ReferencedMessagePill.
 */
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
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.MessageBubble
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.messenger.compose.view.theme.getDp
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.RedactedTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class RedactedTimelineElementView : TimelineElementView<RedactedTimelineElementViewModel> {

    /**
     * Class key that matches this view to RedactedTimelineElementViewModel instances.
     */
    override val supports: KClass<RedactedTimelineElementViewModel> = RedactedTimelineElementViewModel::class

    override suspend fun waitFor(element: RedactedTimelineElementViewModel) {
        // first() returns as soon as filterNotNull lets a value through, so the call suspends only
        // while message is null and discards the value itself.
        element.message.filterNotNull().first()
    }

    @Composable
    override fun createInTimeline(holder: BaseTimelineElementHolderViewModel, element: RedactedTimelineElementViewModel) {
        MessageBubble(
            holder,
            false,
            isPreview = false,
        ) {
            RedactedMessageElement(element)
        }
    }

    @Composable
    override fun createAsPreview(holder: TimelineElementHolderViewModel, element: RedactedTimelineElementViewModel) {
        MessageBubble(
            holder,
            false,
            isPreview = true,
        ) {
            RedactedMessageElement(element)
        }
    }

    @Composable
    override fun createReplyInTimeline(holder: TimelineElementHolderViewModel, element: RedactedTimelineElementViewModel) {
        ReferencedMessagePill(holder, { RedactedMessageElement(element) })
    }

    @Composable
    override fun createReplyInSendMessage(holder: TimelineElementHolderViewModel, element: RedactedTimelineElementViewModel) {
        ReferencedMessagePill(holder, { RedactedMessageElement(element) })
    }
}

@Composable
fun RedactedMessageElement(element: RedactedTimelineElementViewModel) {
    // I18nView is resolved through get and supplies the icon's content description.
    val i18n = get<I18nView>()
    // Collecting both flows here makes the row recompose whenever the message or the redaction
    // time changes.
    val message = element.message.collectAsState().value
    val redactedAt = element.redactedAt.collectAsState().value
    Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // getDp of the bodySmall style sets the icon size, so it scales with the text beside it.
        // CenterVertically overrides the row's Top alignment for this child only.
        Icon(
            Icons.Outlined.Delete,
            i18n.commonDeleted(),
            Modifier.align(Alignment.CenterVertically).size(getDp(MaterialTheme.typography.bodySmall)),
        )
        Spacer(Modifier.width(10.dp))
        // Shows the message followed by the redaction time in parentheses, e.g. "Deleted" and
        // "12:00" give "Deleted (12:00)".
        Text(
            text = "$message ($redactedAt)",
            modifier = Modifier.alignByBaseline(),
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
