/*
 * Draws a file-based message bubble and, when the bubble's open action fires, shows a save dialog
 * for that file. A remembered boolean ties the two together: the bubble's onOpen sets it, the
 * dialog's onHide clears it, and each recomposition shows the dialog only while it is true. The
 * element's download error is collected here and handed to the dialog, so it can show the error
 * while open.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import de.taldevel.messenger.compose.view.files.SaveFileDialog
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

/**
 * Default implementation of [FileBasedRoomMessageTimelineElementView].
 *
 * Calls [FileBasedRoomMessageTimelineElementMessageBubble] but adds a [SaveFileDialog].
 */
class FileBasedRoomMessageTimelineElementViewImpl : FileBasedRoomMessageTimelineElementView {
    @Composable
    override fun create(
        holder: BaseTimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.FileBased,
        shapeVisible: Boolean,
        overlay: @Composable (BoxScope.() -> Unit),
        content: @Composable ColumnScope.(() -> Unit, () -> Unit) -> Unit
    ) {
        // collectAsState subscribes to the error flow, so a new error value recomposes this
        // function and reaches an open dialog; it is collected even while the dialog is hidden.
        val mediaError = element.downloadMediaError.collectAsState().value
        // remember keeps the flag across recompositions, but it resets to false if this element
        // leaves composition, which closes the dialog.
        var showSaveFileDialog by remember { mutableStateOf(false) }
        if (showSaveFileDialog) {
            SaveFileDialog(
                fileName = element.name,
                mimeType = element.mimeType,
                error = mediaError,
                downloadMedia = element::downloadMedia,
                onHide = { showSaveFileDialog = false }
            )
        }
        // onOpen is named but sits in its own parameter position, so the following arguments still
        // map positionally to shapeVisible, overlay and content.
        FileBasedRoomMessageTimelineElementMessageBubble(
            holder, element, onOpen = { showSaveFileDialog = true }, shapeVisible, overlay, content
        )
    }
}
