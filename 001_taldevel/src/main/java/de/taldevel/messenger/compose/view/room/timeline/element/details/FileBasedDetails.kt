/*
 * Shows a downloaded file full screen. FileBasedDetailsDialog supplies the frame around a centred
 * content box, and CenterPartWithTransferStatus lays a TransferStatus over that content.
 * FileWrapper turns the file into a PdfRender and lists its pages, which PdfRender draws into
 * bitmaps as they are asked for. The renderer and the temporary copy of the file live only while
 * FileWrapper stays composed for the same file.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.details

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.FileTransferProgressElement
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.FileBased
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.media.PlatformMedia
import net.alvetra.trixnity.client.media.okio.OkioPlatformMedia

/** A file full screen: back, its name, [actions] and save above [content]. */
@Composable
fun FileBasedDetailsDialog(
    element: FileBased,
    onSave: () -> Unit,
    onClose: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    val i18n = get<I18nView>()
    // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
    // dialog's default width.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FileBasedDetailsHeaderButton(Icons.AutoMirrored.Filled.ArrowBack, i18n.commonBack(), onClose)
                    // The name takes the leftover width and is cut with an ellipsis, so the
                    // buttons on the right keep their place.
                    Text(element.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    actions()
                    FileBasedDetailsHeaderButton(Icons.Default.Download, i18n.commonSave(), onSave)
                }
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center, content = content)
            }
        }
    }
}

@Composable
fun FileBasedDetailsHeaderButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) =
    IconButton(onClick) { Icon(icon, contentDescription) }

/** A transfer: its [progress], [cancel] while it runs, its [error] and [retry]. */
class TransferStatus(
    val progress: FileTransferProgressElement?,
    val cancel: () -> Unit,
    val error: String?,
    val retry: suspend () -> Unit,
)

/** [content] with the transfer's progress and cancel over it while it runs, or its error and retry. */
@Composable
fun CenterPartWithTransferStatus(transferStatus: TransferStatus, content: @Composable () -> Unit) {
    val i18n = get<I18nView>()
    val scope = rememberCoroutineScope()
    val progress = transferStatus.progress
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        content()
        // An error takes precedence over progress: once error is set, retry is shown even if
        // progress is still below 1.
        if (transferStatus.error != null) Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(transferStatus.error, color = MaterialTheme.colorScheme.error)
            // retry suspends, so it is launched in this composition's scope, which is cancelled
            // when the overlay leaves the screen.
            TextButton({ scope.launch { transferStatus.retry() } }) { Text(i18n.commonRetry()) }
        } else if (progress != null && progress.progress < 1f) Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator({ progress.progress })
            Text(progress.formattedProgress)
            TextButton(transferStatus.cancel) { Text(i18n.commonCancel()) }
        }
    }
}

/** A downloaded file to show. */
class FileView(val i18n: I18nView, val media: PlatformMedia)

/** The pages of a PDF [file], each drawn by [page]. */
@Composable
fun FileWrapper(file: FileView, modifier: Modifier = Modifier, page: @Composable (Painter) -> Unit) {
    val pdf = produceState<PdfRender?>(null, file) {
        // Only OkioPlatformMedia can give a temporary file. Any other media, or a failed copy,
        // leaves the state null, which the when below shows as a spinner.
        val copy = (file.media as? OkioPlatformMedia)?.getTemporaryFile()?.getOrNull()
        // A file that PdfRenderer cannot open also gives null instead of an exception.
        value = copy?.let { runCatching { PdfRender(ParcelFileDescriptor.open(it.path.toFile(), ParcelFileDescriptor.MODE_READ_ONLY)) }.getOrNull() }
        // Runs when the file key changes or FileWrapper leaves composition: the renderer is closed
        // first, and then the temporary copy is deleted.
        awaitDispose {
            value?.close()
            copy?.path?.toFile()?.delete()
        }
    }.value
    when {
        pdf == null -> CircularProgressIndicator()
        // A document with no pages shows the not-supported text rather than an empty list.
        pdf.pageCount == 0 -> Text(file.i18n.fileOverlayPreviewNotSupported())
        else -> LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A page is rendered whenever its item is composed, and a page that fails to render
            // draws nothing.
            items(pdf.pageCount) { index -> pdf.get(index)?.pageContent?.let { page(BitmapPainter(it)) } }
        }
    }
}

/** A PDF's pages through Android's PdfRenderer, drawn [dpi] times their size in points. */
class PdfRender(descriptor: ParcelFileDescriptor) {
    /**
     * Every use of renderer is synchronized on it, since PdfRenderer allows only one open page at
     * a time and close must not overlap a render.
     */
    private val renderer = PdfRenderer(descriptor)
    val pageCount = renderer.pageCount
    /**
     * This is the width in points of the first page, which is opened and closed at once; it is
     * null for an empty document.
     */
    val documentWidth: Int? = if (pageCount == 0) null else renderer.openPage(0).use { it.width }
    /**
     * Scale from page points to bitmap pixels: at 2, a 612 x 792 page becomes a 1224 x 1584
     * bitmap. The value is read on every get, so a change affects pages rendered afterwards.
     */
    var dpi = 2f

    class Page(val pageContent: ImageBitmap?)

    /**
     * Any failure, such as an index out of range or a closed renderer, gives null instead of
     * throwing.
     */
    fun get(index: Int): Page? = runCatching {
        synchronized(renderer) {
            renderer.openPage(index).use { page ->
                Bitmap.createBitmap((page.width * dpi).toInt(), (page.height * dpi).toInt(), Bitmap.Config.ARGB_8888).also {
                    // A new bitmap starts transparent, so it is filled white before the page is
                    // drawn onto it.
                    it.eraseColor(Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }.getOrNull()?.let { Page(it.asImageBitmap()) }

    fun close() = synchronized(renderer) { renderer.close() }
}
