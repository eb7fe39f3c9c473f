/*
 * Shows a downloaded PDF file message in a details dialog with zoom controls. On first composition
 * it starts the download and copies each emitted download error into local state. The element's
 * result and progress flows, plus that error, feed a transfer-status area that offers cancel and
 * retry. Once the media is present, it is wrapped in a file view and drawn as an image scaled by a
 * remembered zoom state, which is handed to both the zoom buttons and the zoom modifier together
 * with a Ctrl/Meta flag set from key events.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.FileTransferProgressElement
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel
import kotlin.reflect.KClass
import net.alvetra.trixnity.client.media.PlatformMedia
import org.koin.core.Koin

class PdfTimelineElementDetailsView :
    TimelineElementDetailsView<RoomMessageTimelineElementViewModel.FileBased.File> {

    /**
     * Names the view-model class this view handles, next to the MIME types it lists.
     */
    override val supports: KClass<RoomMessageTimelineElementViewModel.FileBased.File> =
        RoomMessageTimelineElementViewModel.FileBased.File::class

    override val supportedMimeTypes: List<String> = listOf(
        "application/pdf",
    )

    @Composable
    override fun create(
        element: RoomMessageTimelineElementViewModel.FileBased.File,
        onSave: () -> Unit,
        onClose: () -> Unit,
    ) {
        // The flow is collected with an initial null, so until a result arrives the center content
        // stays empty and only the transfer status shows.
        val downloadedFile: PlatformMedia? = element.downloadMediaResult.collectAsState(null).value
        val downloadProgressResult: FileTransferProgressElement? =
            element.downloadMediaProgress.collectAsState(null).value
        // The error is kept in remembered state rather than read from the flow, so retry can clear
        // it locally.
        val (downloadError, setDownloadError) = remember { mutableStateOf<String?>(null) }
        // Starts at 1.0, the fitted size; a value of 2.0 draws the image twice as large through
        // graphicsLayer without changing its layout bounds.
        val zoom = remember { mutableStateOf(1.0f) }
        val canZoom = remember { mutableStateOf(false) }
        val koin: Koin = DI.current
        val i18n = koin.scopeRegistry.rootScope.get<I18nView>()
        // Keyed on Unit, so this runs once when the view enters composition and not on
        // recomposition.
        LaunchedEffect(Unit) {
            element.downloadMedia()
        }
        // A separate effect is needed because collect suspends for as long as the flow runs and
        // would block any code placed after it.
        LaunchedEffect(Unit) {
            element.downloadMediaError.collect {
                setDownloadError(it)
            }
        }

        FileBasedDetailsDialog(
            element = element,
            onSave = onSave,
            onClose = onClose,
            actions = { ZoomButtons(zoom) },
        ) {
            CenterPartWithTransferStatus(
                transferStatus = TransferStatus(
                    downloadProgressResult, element::cancelDownloadMedia, downloadError
                ) {
                    // Clears the old error first so the status area stops showing it before the
                    // new attempt starts.
                    setDownloadError(null)
                    element.downloadMedia()
                }
            ) {
                if (downloadedFile != null) {
                    // Keyed on the media object, so a new download gets a new view while
                    // recompositions, such as zoom changes, reuse the existing one.
                    val fileView = remember(downloadedFile) { FileView(i18n, downloadedFile) }
                    // The same requester is passed to zoomModifier and attached through
                    // focusRequester, so both refer to this one focusable node.
                    val focusRequester = remember { FocusRequester() }
                    FileWrapper(
                        file = fileView,
                        // Zooming is only allowed while Ctrl or Meta is held down.
                        modifier = Modifier.fillMaxSize().zoomModifier(focusRequester, canZoom, zoom).onKeyEvent { keyEvent ->
                            canZoom.value = keyEvent.isCtrlPressed || keyEvent.isMetaPressed
                            // Returning false passes every key event on, so the page, which takes
                            // focus for zooming, does not keep Back from the dialog.
                            false
                        }.focusRequester(focusRequester).focusable(),
                    ) { painter ->
                        Image(
                            painter = painter,
                            contentDescription = null,
                            modifier = Modifier.graphicsLayer(
                                scaleX = zoom.value,
                                scaleY = zoom.value,
                            ),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
        }
    }
}
