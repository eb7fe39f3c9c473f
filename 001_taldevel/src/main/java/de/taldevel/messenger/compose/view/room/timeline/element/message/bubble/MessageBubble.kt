/*
 * Provides the frames that message views draw into: the bubble around a timeline message, the pill
 * around a quoted message, and the reply quote shown above a message. MessageBubble keeps three
 * remembered flags per bubble (action menu, reactions, hover) and shares them with the action menu
 * and the reactions view, so these can be opened from the bubble. Holders that
 * asTimelineElementHolder cannot cast get no long press and no details action, and RepliedElement
 * draws nothing for them. The reactions view and the reply view are looked up through get, so the
 * bound implementations decide how they look.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message.bubble

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.room.timeline.element.MessageReactionsView
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.messenger.compose.view.room.timeline.element.util.asTimelineElementHolder
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.messengerColors
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

/**
 * A message in its bubble, at the end for one's own messages and at the start for others', with
 * its action menu (long press) and reactions below. As a preview it is only the bubble's content.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    holder: BaseTimelineElementHolderViewModel,
    isCompact: Boolean,
    isPreview: Boolean,
    content: @Composable (showActionMenu: () -> Unit) -> Unit,
) {
    // A preview returns before any remember call. It keeps no menu state, and the showActionMenu
    // callback it passes does nothing.
    if (isPreview) return MessageBubbleContent(holder, isCompact, {}, content)
    val showActionMenu = remember { mutableStateOf(false) }
    val reactionsOpen = remember { mutableStateOf(false) }
    val hover = remember { mutableStateOf(false) }
    // isByMe picks both this color and the alignment below, so one's own messages differ in side
    // and in color.
    val color = if (holder.isByMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalAlignment = if (holder.isByMe) Alignment.End else Alignment.Start,
    ) {
        // Width is capped at 320 dp. The clip comes before background, so the color follows the
        // rounded corners. combinedClickable is enabled only for timeline holders, so outbox
        // holders get no long press, and a plain click does nothing.
        Box(
            Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(8.dp)).background(color)
                .combinedClickable(holder.asTimelineElementHolder() != null, onLongClick = { showActionMenu.value = true }) {},
        ) {
            // The content gets a callback that opens the same menu as a long press.
            MessageBubbleContent(holder, isCompact, { showActionMenu.value = true }, content)
            // The details action casts again and does nothing for other holders. The reaction
            // action sets reactionsOpen, which the reactions view below reads.
            MessageBubbleActionMenu(holder, hover, showActionMenu, { holder.asTimelineElementHolder()?.showDetails() }, { reactionsOpen.value = true }) {}
        }
        // The reactions sit outside the clipped Box, so they appear under the bubble, on the same
        // side.
        get<MessageReactionsView>().create(holder, reactionsOpen, Modifier.padding(top = 2.dp))
    }
}

/** A message referred to, e.g. the one replied to: its sender's name above [content]. */
@Composable
fun ReferencedMessagePill(holder: TimelineElementHolderViewModel, content: @Composable () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(4.dp),
        shape = MaterialTheme.components.quotationStyle.shape,
        color = MaterialTheme.components.quotationStyle.color,
    ) {
        Column(Modifier.padding(6.dp)) {
            // The name appears only once the sender is known. Its color comes from the userId, so
            // one user keeps one color in every quote.
            holder.sender.collectAsState().value?.let {
                Text(
                    it.name,
                    style = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.messengerColors.getUserColor(it.userId)),
                )
            }
            content()
        }
    }
}

/** The message [holder] replies to, if it is loaded; tapping it scrolls there. */
@Composable
fun RepliedElement(holder: BaseTimelineElementHolderViewModel) {
    // Each of these three lines returns on null. Nothing is drawn until the holder is a timeline
    // holder, the replied element is known and its content has loaded. Each flow update then
    // recomposes.
    val timelineHolder = holder.asTimelineElementHolder() ?: return
    val replied = timelineHolder.repliedElement.collectAsState().value ?: return
    val element = replied.element.collectAsState().value ?: return
    // The click goes through the timeline holder to scroll to the original message.
    Box(Modifier.clickable { timelineHolder.jumpToRepliedElement() }) {
        get<TimelineElementViewSelector>().createReplyInTimeline(replied, element)
    }
}
