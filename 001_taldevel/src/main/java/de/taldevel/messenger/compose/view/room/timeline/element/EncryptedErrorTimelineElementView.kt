/*
 * Renders a timeline entry whose encrypted content could not be decrypted, as a small italic
 * notice. The notice looks the same in all four placements. createInTimeline and createAsPreview
 * wrap it in a MessageBubble and differ only in isPreview. The two reply placements put it in a
 * ReferencedMessagePill. The element view model is never read, so the output depends only on the
 * holder and the localized text.
 */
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
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.MessageBubble
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.EncryptedErrorTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

class EncryptedErrorTimelineElementView : TimelineElementView<EncryptedErrorTimelineElementViewModel> {

    /**
     * Class object of the view model type this view handles, matching the type parameter.
     */
    override val supports = EncryptedErrorTimelineElementViewModel::class

    /**
     * Empty body: this view needs nothing prepared before drawing, so a caller suspending here
     * resumes immediately.
     */
    override suspend fun waitFor(element: EncryptedErrorTimelineElementViewModel) {
    }

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: EncryptedErrorTimelineElementViewModel
    ) {
        MessageBubble(holder, false, isPreview = false) {
            EncryptedMessageErrorElement()
        }
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: EncryptedErrorTimelineElementViewModel
    ) {
        MessageBubble(holder, false, isPreview = true) {
            EncryptedMessageErrorElement()
        }
    }

    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: EncryptedErrorTimelineElementViewModel
    ) {
        // Reply contexts use a compact pill rather than a bubble, with the notice passed as the
        // content lambda.
        ReferencedMessagePill(holder, {
            EncryptedMessageErrorElement()
        })
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: EncryptedErrorTimelineElementViewModel
    ) {
        // Same pill as the timeline reply, so a quoted undecryptable message looks identical while
        // composing a reply.
        ReferencedMessagePill(holder, {
            EncryptedMessageErrorElement()
        })
    }
}

@Composable
fun EncryptedMessageErrorElement() {
    // The localization view is fetched from DI on each composition of this function and not kept
    // here.
    val i18n = DI.get<I18nView>()

    Text(
        i18n.messageContentNoDecryption(),
        modifier = Modifier.padding(10.dp),
        fontStyle = FontStyle.Italic,
        style = MaterialTheme.typography.bodySmall,
    )
}
