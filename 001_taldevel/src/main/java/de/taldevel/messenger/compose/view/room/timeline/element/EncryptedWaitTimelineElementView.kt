/*
 * Renders a timeline entry whose encrypted content is still waiting for keys, as a lock icon
 * followed by an italic note. Every placement uses the same content. The timeline and preview
 * placements wrap it in a MessageBubble that differs only in isPreview. The two reply placements
 * wrap it in a ReferencedMessagePill. The element view model is never read, and waitFor returns at
 * once, so rendering depends only on the holder and the localized strings.
 */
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
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.MessageBubble
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.messenger.compose.view.theme.getDp
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.EncryptedWaitTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

class EncryptedWaitTimelineElementView : TimelineElementView<EncryptedWaitTimelineElementViewModel> {

    /**
     * Class object of the view model this view serves, matching its type parameter.
     */
    override val supports = EncryptedWaitTimelineElementViewModel::class

    /**
     * No-op, so nothing is awaited before the content is drawn.
     */
    override suspend fun waitFor(element: EncryptedWaitTimelineElementViewModel) {
    }

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: EncryptedWaitTimelineElementViewModel
    ) {
        // Timeline bubble. The preview below differs only by passing isPreview = true.
        MessageBubble(holder, false, isPreview = false) {
            EncryptedMessageWaitElement()
        }
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: EncryptedWaitTimelineElementViewModel
    ) {
        MessageBubble(holder, false, isPreview = true) {
            EncryptedMessageWaitElement()
        }
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: EncryptedWaitTimelineElementViewModel
    ) {
        // Both reply placements use the pill, so a quoted waiting message shows the same lock and
        // note in each.
        ReferencedMessagePill(holder, {
            EncryptedMessageWaitElement()
        })
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: EncryptedWaitTimelineElementViewModel
    ) {
        ReferencedMessagePill(holder, {
            EncryptedMessageWaitElement()
        })
    }
}

@Composable
fun EncryptedMessageWaitElement() {
    val i18n = DI.get<I18nView>()
    // One value drives both the outer padding and the gap between icon and text, so changing it
    // changes both together.
    val spacing = 10.dp
    // The Row defaults to Top alignment, but each child overrides it: the icon centers vertically
    // and the text uses baseline alignment.
    Row(
        modifier = Modifier.padding(spacing),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The icon's size comes from getDp on bodySmall, the style the text uses, so the icon
        // follows the text size. contentDescription gives the icon the waiting label for
        // accessibility.
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = i18n.commonWaiting(),
            modifier = Modifier.align(Alignment.CenterVertically).size(MaterialTheme.typography.bodySmall.getDp()),
        )
        Spacer(modifier = Modifier.width(spacing))
        // Uses the same italic bodySmall styling as the decryption error notice, so the two states
        // look alike apart from the icon and wording.
        Text(
            text = i18n.messageContentWaitForKeys(),
            modifier = Modifier.alignByBaseline(),
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
