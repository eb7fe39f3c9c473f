/*
 * Renders the screen for reviewing an attachment before it is sent. SendAttachment looks up the
 * SendAttachmentView implementation. The default implementation stacks a title header, a weighted
 * middle column and the send button, and recomposes when the preview, upload progress or error
 * flows emit. The title closes through cancel, and SendPreviewContent shrinks the input area to a
 * right-aligned send button.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.common.FileName
import de.taldevel.messenger.compose.view.common.FilePickerType
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.common.HeaderBackButtonType
import de.taldevel.messenger.compose.view.files.toImageBitmap
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.InputAreaViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.SendAttachmentViewModel

@Composable
fun SendAttachment(
    sendAttachmentViewModel: SendAttachmentViewModel
) {
    get<SendAttachmentView>().create(sendAttachmentViewModel)
}

/**
 * Draws a fixed 96 dp icon centred horizontally; it extends ColumnScope because align with a
 * horizontal alignment only exists inside a Column.
 */
@Composable
private fun ColumnScope.FileIcon(vector: ImageVector, contentDescription: String?) {
    Icon(
        vector, contentDescription, modifier = Modifier.align(Alignment.CenterHorizontally).size(96.dp)
    )
}

/** The attachment under review: the title, an image or an icon, name and size, the upload's progress or error, send. */
class SendAttachmentViewImpl : SendAttachmentView {
    @Composable
    override fun create(sendAttachmentViewModel: SendAttachmentViewModel) {
        // collectAsState subscribes to the flow, and each new value triggers recomposition.
        val preview = sendAttachmentViewModel.preview.collectAsState().value
        // The decoded bitmap is cached per preview value, so it is rebuilt only when the preview
        // changes; a null preview gives a null bitmap.
        val bitmap = remember(preview) { preview?.toImageBitmap() }
        val progress = sendAttachmentViewModel.uploadProgress.collectAsState().value
        val error = sendAttachmentViewModel.error.collectAsState().value
        Column(Modifier.fillMaxSize()) {
            SendAttachmentTitle(sendAttachmentViewModel)
            // weight(1f) gives this column all the height left after the title and the send
            // button, which keeps the button at the bottom.
            Column(Modifier.weight(1f).fillMaxWidth().padding(16.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                // Without a bitmap, a generic file icon is shown, described by the localized
                // attachment-file label.
                if (bitmap != null) Image(bitmap, sendAttachmentViewModel.fileName, Modifier.heightIn(max = 320.dp))
                else FileIcon(Icons.AutoMirrored.Filled.InsertDriveFile, get<I18nView>().filePickerType(FilePickerType.ATTACHMENT_FILE))
                // Nulls are dropped before joining, so a name "a.pdf" with size "2 MB" shows
                // "a.pdf 2 MB", and a null size shows only the name.
                FileName(listOfNotNull(sendAttachmentViewModel.fileName, sendAttachmentViewModel.fileSize).joinToString(" "))
                // The bar and its text appear only while a progress value exists.
                if (progress != null) {
                    LinearProgressIndicator({ progress.progress }, Modifier.padding(top = 16.dp))
                    Text(progress.formattedProgress, style = MaterialTheme.typography.bodySmall)
                }
                // An error can show together with the progress.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
            SendAttachmentSendButton(sendAttachmentViewModel)
        }
    }
}

/** The file's name, closing cancels. */
class SendAttachmentTitleViewImpl : SendAttachmentTitleView {
    @Composable
    override fun create(sendAttachmentViewModel: SendAttachmentViewModel) =
        Header(sendAttachmentViewModel::cancel, sendAttachmentViewModel.fileName, backButtonType = HeaderBackButtonType.CLOSE)
}

/** The input area while inserted content waits to be sent: only the send button. */
@Composable
fun SendPreviewContent(inputAreaViewModel: InputAreaViewModel, isEmojiPickerVisible: Boolean, onShowEmoji: () -> Unit) =
    Row(Modifier.fillMaxWidth(), Arrangement.End) { SendButton(inputAreaViewModel) }
