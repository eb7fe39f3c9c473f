/*
 * Shows a PDF held in a PlatformMedia as a vertically and horizontally scrollable list of page
 * images. The media is written to a temporary file, which is opened read-only as a
 * ParcelFileDescriptor and passed to a PdfRender. The file and reader are kept in remembered state
 * that both the loading effect and the dispose effect use, so cleanup can reach whatever loading
 * produced. On each recomposition the render dpi is recomputed from the measured view width, the
 * page width and the caller's scale.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.details

import android.os.ParcelFileDescriptor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.HorizontalScrollbar
import de.taldevel.messenger.compose.view.VerticalScrollbar
import de.taldevel.messenger.compose.view.common.CenteredElement
import de.taldevel.messenger.compose.view.i18n.I18nView

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.alvetra.trixnity.client.media.PlatformMedia
import net.alvetra.trixnity.client.media.okio.OkioPlatformMedia


private val log: KLogger = KotlinLogging.logger {}

@Composable
fun PDFReader(media: PlatformMedia, scale: Float, onError: (String?) -> Unit) {
    val i18nView: I18nView = DI.current.get()
    val pdfReaderState = remember { mutableStateOf<PdfRender?>(null) }
    val pdfReader = pdfReaderState.value
    val density = LocalDensity.current.density
    // Zero until onSizeChanged first reports, so the first dpi computed from it can be 0.
    val viewSize = remember { mutableStateOf(IntSize.Zero) }

    // Held in state so onDispose can delete the file later.
    val tmpFileState = remember { mutableStateOf<OkioPlatformMedia.TemporaryFile?>(null) }


    // Keyed on Unit, so it runs once while this composable stays in the composition, and a
    // different media argument does not reload. The media must be an OkioPlatformMedia, because
    // the cast happens before fold and a failed cast does not reach onError.
    LaunchedEffect(Unit) {
        (media as OkioPlatformMedia).getTemporaryFile().fold(
            onSuccess = { tmpFile ->
                tmpFileState.value = tmpFile
                try {
                    // tmpFileState is set before this open, so the file is deleted on dispose even
                    // if opening throws.
                    pdfReaderState.value = PdfRender(
                        ParcelFileDescriptor.open(
                            tmpFile.path.toFile(),
                            ParcelFileDescriptor.MODE_READ_ONLY
                        )
                    )
                } catch (e: Exception) {
                    onError(e.message)
                }
            },
            onFailure = { exc ->
                onError(exc.message)
            }
        )
    }
    DisposableEffect(Unit) {
        onDispose {
            // onDispose cannot suspend, so the delete runs in a coroutine launched outside the
            // composition.
            GlobalScope.launch { tmpFileState.value?.delete() }
            pdfReaderState.value?.close()
        }
    }
    val text = remember { mutableStateOf<String?>(null) }.value
    Box(
        modifier = Modifier.fillMaxSize()
            .onSizeChanged { viewSize.value = it },
        contentAlignment = Alignment.TopStart
    ) {

        // The branches are checked in order, so pdfReader is known to be non-null in the last two.
        when {
            text != null -> {
                Column(
                    modifier = Modifier.fillMaxSize()
                        .padding(32.dp)
                        .background(Color.Cyan),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(text = text)
                }
            }

            pdfReader == null -> {
                CenteredElement {
                    CircularProgressIndicator()
                }
            }

            // A document with zero pages shows the not-supported message instead of an empty list.
            pdfReader.pageCount == 0 -> {
                CenteredElement {
                    Text(i18nView.fileOverlayPreviewNotSupported())
                }
            }

            else -> {
                // Box is inline, so this return leaves PDFReader and nothing is drawn inside the
                // box when the width is unknown.
                val pageWidthPx = pdfReader.documentWidth?.toFloat() ?: return

                // scale dpi according to the available space. It's calculated as the width of the
                // canvas (in px) divided by the width of the PDF, times the scaling factor, divided by
                // the density of the current device, rendered at twice that value.
                val dpi = ((viewSize.value.width / pageWidthPx * scale) / density * 2.0f)
                    .coerceAtMost(1800f * (1 / pageWidthPx)) // limit rendering size
                // Example: a 1080 px view, a 612-unit page, scale 1 and density 2.75 give 1080/612
                // = 1.765, /2.75 = 0.642, ×2 = 1.283. That is below the cap of 1800/612 = 2.94.
                // The reader is written to only when the value changes.
                if (pdfReader.dpi != dpi) {
                    pdfReader.dpi = dpi
                }

                // a lazy list for the very long PDFs.
                val scrollState = rememberLazyListState()
                // One horizontal scroll state moves the whole column, so all pages scroll sideways
                // together.
                val horizontalScrollState = rememberScrollState()
                LazyColumn(
                    modifier = Modifier
                        .horizontalScroll(horizontalScrollState)
                        .fillMaxWidth(),
                    state = scrollState,
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keyed by page index, so each page keeps its identity while items are
                    // recycled.
                    items(pdfReader.pageCount, key = { it }) { idx ->
                        val imageBitmap = pdfReader.get(idx)?.pageContent
                        // A page with no bitmap is skipped and adds only the spacing.
                        if (imageBitmap != null) {
                            // Example: 1080/2.75 = 392.7 dp × scale 1 − 16 = 376.7 dp. The 16 dp
                            // matches the 8 dp content padding on each side. A scale above 1 makes
                            // the page wider than the view, and the horizontal scroll then
                            // applies.
                            Image(
                                modifier = Modifier
                                    .background(Color.White)
                                    .width(((viewSize.value.width / density) * scale - 16).dp),
                                bitmap = imageBitmap,
                                contentDescription = i18nView.fileOverlayPdfPageDescriptor(idx),
                                contentScale = ContentScale.FillWidth
                            )
                        }
                    }

                }
                // Both scrollbars are drawn in the Box over the list and aligned to its right and
                // bottom edges.
                VerticalScrollbar(Modifier.align(Alignment.CenterEnd), scrollState)
                HorizontalScrollbar(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(),
                    horizontalScrollState
                )
            }
        }
    }
}
