/*
 * Builds the entries of a timeline message's action menu. contextMenuActions reads the element's
 * current state and returns ContextMenuAction objects, which the menu renders one by one, each
 * closing the menu before running its action. Which entries appear depends on whether the message
 * is the user's own, has a text body or is a file.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.ImageVector
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.copyToClipboard
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.util.asTimelineElementHolder
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.RedactedTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.FileBased
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.TextBased
import kotlinx.coroutines.launch

/** One entry of a message's action menu; choosing it closes the menu. */
class ContextMenuAction(private val text: String, private val icon: ImageVector, private val onClick: () -> Unit) {
    /**
     * The icon gets no content description because the entry's text already names the action.
     */
    @Composable
    fun render(onClose: () -> Unit) = DropdownMenuItem(
        text = { Text(text) },
        onClick = {
            onClose()
            onClick()
        },
        leadingIcon = { Icon(icon, null) },
    )
}

/** React, reply, edit and delete one's own messages, copy text, share text and files, details; nothing for deleted or unsent ones. */
@Composable
fun contextMenuActions(
    holder: BaseTimelineElementHolderViewModel,
    i18n: I18nView,
    onOpenMetadata: () -> Unit,
    onReactToMessage: () -> Unit,
): List<ContextMenuAction> {
    // Collected as state, so the list is rebuilt when the element changes, for example when it is
    // redacted.
    val element = holder.element.collectAsState().value
    val timelineHolder = holder.asTimelineElementHolder()
    // The DI container is read here during composition because copyToClipboard, which runs later
    // in a coroutine, needs it.
    val di = DI.current
    val scope = rememberCoroutineScope()
    if (timelineHolder == null || element is RedactedTimelineElementViewModel) return listOf()
    // Only TextBased elements have a body. For files and other kinds text stays null, which drops
    // edit and copy.
    val text = (element as? TextBased)?.body
    // listOfNotNull keeps the order below and drops every entry whose takeIf or let gave null. For
    // example, someone else's image yields react, reply, share and details.
    return listOfNotNull(
        ContextMenuAction(i18n.reactMessage(), Icons.Outlined.AddReaction, onReactToMessage),
        ContextMenuAction(i18n.messageActionReply(), Icons.AutoMirrored.Filled.Reply, timelineHolder::reply),
        ContextMenuAction(i18n.messageActionEdit(), Icons.Default.Edit, timelineHolder::edit).takeIf { holder.isByMe && text != null },
        text?.let { ContextMenuAction(i18n.messageActionCopy(), Icons.Default.ContentCopy) { scope.launch { copyToClipboard(it, di) } } },
        ContextMenuAction(i18n.messageActionShare(), Icons.Default.Share, timelineHolder::share).takeIf { text != null || element is FileBased },
        ContextMenuAction(i18n.messageActionDelete(), Icons.Default.Delete, timelineHolder::redact).takeIf { holder.isByMe },
        ContextMenuAction(i18n.timelineElementMetadataTitle(), Icons.Default.Info, onOpenMetadata),
    )
}
