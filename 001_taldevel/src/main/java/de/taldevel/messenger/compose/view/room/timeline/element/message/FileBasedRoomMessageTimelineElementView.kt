/*
 * Draws file messages in the timeline. FileBasedTimelineElementView is the TimelineElementView for
 * one FileBased subtype and hands its content and overlay to an injected
 * FileBasedRoomMessageTimelineElementView. FileBasedRoomMessageTimelineElementMessageBubble takes
 * the same arguments plus onOpen and wraps them in a MessageBubble. The content lambda gets two
 * callbacks: showActionMenu from the bubble, and a tap action that opens the detail view or falls
 * back to onOpen. FileRoomMessageTimelineElementView is the plain-file kind built from these
 * parts.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.common.FileName
import de.taldevel.messenger.compose.view.common.FilePickerType
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.details.ElementDetailsViewSelector
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.MessageBubble
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.FileBased
import kotlin.reflect.KClass

/** A file-based message in its bubble (without it as a preview); [content] gets (showActionMenu, onSave), [overlay] goes below it. */
interface FileBasedRoomMessageTimelineElementView {
    @Composable
    fun create(
        holder: BaseTimelineElementHolderViewModel,
        element: FileBased,
        shapeVisible: Boolean,
        overlay: @Composable BoxScope.() -> Unit,
        content: @Composable ColumnScope.(() -> Unit, () -> Unit) -> Unit,
    )
}

/** The bubble of a file: tapping the content opens the detail view of its kind, if there is one, else [onOpen]. */
@Composable
fun FileBasedRoomMessageTimelineElementMessageBubble(
    holder: BaseTimelineElementHolderViewModel,
    element: FileBased,
    onOpen: () -> Unit,
    shapeVisible: Boolean,
    overlay: @Composable BoxScope.() -> Unit,
    content: @Composable ColumnScope.(() -> Unit, () -> Unit) -> Unit,
) {
    // rememberFactory gives null when no detail view supports this element, and taps then go to
    // onOpen.
    val details = get<ElementDetailsViewSelector>().rememberFactory(element)
    var showDetails by remember { mutableStateOf(false) }
    // The detail view is composed from here while showDetails is set. onOpen is passed as its
    // second argument, and the trailing lambda hides the view again.
    if (showDetails) details?.create(element, onOpen) { showDetails = false }
    // isPreview is the inverse of shapeVisible, so createAsPreview, which passes false, draws the
    // bubble as a preview.
    MessageBubble(holder, false, isPreview = !shapeVisible) { showActionMenu ->
        Column(Modifier.padding(horizontal = 6.dp, vertical = 4.dp)) {
            // The second callback given to content is the tap action: the detail view if one
            // exists, otherwise onOpen.
            content(showActionMenu) { if (details != null) showDetails = true else onOpen() }
            // overlay is drawn in its own Box under the content.
            Box { overlay() }
        }
    }
}

/** File-based messages of one kind: [content] in the bubble, [overlay] below it, [reply] as the message replied to. */
open class FileBasedTimelineElementView<T : FileBased>(
    override val supports: KClass<T>,
    private val overlay: @Composable (T) -> Unit,
    private val reply: @Composable (TimelineElementHolderViewModel, T) -> Unit,
    private val content: @Composable ColumnScope.(BaseTimelineElementHolderViewModel, T, () -> Unit, () -> Unit) -> Unit,
) : TimelineElementView<T> {
    /**
     * File messages need nothing extra before drawing, so waitFor returns at once.
     */
    override suspend fun waitFor(element: T) {
    }

    @Composable
    private fun create(holder: BaseTimelineElementHolderViewModel, element: T, shapeVisible: Boolean) =
        get<FileBasedRoomMessageTimelineElementView>().create(holder, element, shapeVisible, { overlay(element) }) { showActionMenu, onSave ->
            content(holder, element, showActionMenu, onSave)
        }

    @Composable
    override fun createInTimeline(holder: BaseTimelineElementHolderViewModel, element: T) = create(holder, element, true)

    @Composable
    override fun createAsPreview(holder: TimelineElementHolderViewModel, element: T) = create(holder, element, false)

    /**
     * A reply looks the same in the timeline as above the message being written.
     */
    @Composable
    override fun createReplyInTimeline(holder: TimelineElementHolderViewModel, element: T) = reply(holder, element)

    @Composable
    override fun createReplyInSendMessage(holder: TimelineElementHolderViewModel, element: T) = reply(holder, element)
}

/** `m.file`: an icon, the name and size, the download's progress; a tap saves (or opens a PDF). */
class FileRoomMessageTimelineElementView : FileBasedTimelineElementView<FileBased.File>(
    FileBased.File::class,
    {},
    { holder, element -> ReferencedMessagePill(holder) { FileName(element.name) } },
    { _, element, showActionMenu, onSave ->
        Icon(
            Icons.AutoMirrored.Filled.InsertDriveFile,
            get<I18nView>().filePickerType(FilePickerType.ATTACHMENT_FILE),
            Modifier.size(48.dp).align(Alignment.CenterHorizontally)
                .pointerInput(Unit) { detectTapGestures(onLongPress = { showActionMenu() }, onTap = { onSave() }) },
        )
        // The name and the size are joined with one space, and a null one is skipped, so with no
        // size only the name shows.
        FileName(listOfNotNull(element.name, element.size).joinToString(" "))
        // The bar shows only while a download is running, that is, while progress is below 1. At
        // 1, or with no progress, it disappears.
        element.downloadMediaProgress.collectAsState().value?.takeIf { it.progress < 1f }?.let { LinearProgressIndicator({ it.progress }) }
    },
)
