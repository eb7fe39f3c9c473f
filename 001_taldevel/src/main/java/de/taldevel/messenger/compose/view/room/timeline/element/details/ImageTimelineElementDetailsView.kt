/*
 * Shows an image full screen and is picked as a details view by its class and MIME types. It
 * starts the download when shown, decodes the downloaded bytes into an ImageBitmap and draws it
 * inside FileBasedDetailsDialog under the shared transfer-status overlay. Zoom and offset are
 * remembered state changed by gestures and also handed to ZoomButtons, and a graphicsLayer applies
 * them to the image.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.onKeyEvent
import de.taldevel.messenger.compose.view.files.toImageBitmap
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.FileBased
import kotlin.reflect.KClass

/** An image full screen: zoom with the buttons, by pinching or Ctrl and the wheel; move it by dragging. */
class ImageTimelineElementDetailsView : TimelineElementDetailsView<FileBased.Image> {
    override val supports: KClass<FileBased.Image> = FileBased.Image::class
    override val supportedMimeTypes = listOf("image/png", "image/jpeg", "image/gif", "image/webp", "image/bmp")

    @Composable
    override fun create(viewModel: FileBased.Image, onSave: () -> Unit, onClose: () -> Unit) {
        val zoom = remember { mutableStateOf(1f) }
        // canZoom is set by the key handler below while Ctrl or Meta is held, and it is passed to
        // zoomModifier together with zoom and the focus requester.
        val canZoom = remember { mutableStateOf(false) }
        val offset = remember { mutableStateOf(Offset.Zero) }
        // A pinch multiplies the current factor, which is kept between 0.2 and 4: 3.5 times a
        // pinch of 1.5 gives 5.25, which is clamped to 4. Pans add up in offset.
        val state = rememberTransformableState { zoomChange, pan, _ ->
            zoom.value = (zoom.value * zoomChange).coerceIn(0.2f, 4f)
            offset.value += pan
        }
        val media = viewModel.downloadMediaResult.collectAsState().value
        // Decoding runs again whenever the download result changes; until then bitmap is null and
        // only the status overlay shows.
        val bitmap = produceState<ImageBitmap?>(null, media) { value = media?.toByteArray()?.toImageBitmap() }.value
        // Keyed on the view model, so the download starts once for each element shown.
        LaunchedEffect(viewModel) { viewModel.downloadMedia() }
        FileBasedDetailsDialog(viewModel, onSave, onClose, actions = { ZoomButtons(zoom) }) {
            val status = TransferStatus(
                viewModel.downloadMediaProgress.collectAsState().value, viewModel::cancelDownloadMedia,
                viewModel.downloadMediaError.collectAsState().value,
            ) { viewModel.downloadMedia() }
            CenterPartWithTransferStatus(status) {
                val requester = remember { FocusRequester() }
                // Every key event updates canZoom from the modifier keys and returns false, so the
                // event still reaches other handlers.
                Box(
                    Modifier.fillMaxSize().clipToBounds().zoomModifier(requester, canZoom, zoom).transformable(state)
                        .onKeyEvent { canZoom.value = it.isCtrlPressed || it.isMetaPressed; false }
                        .focusRequester(requester).focusable(),
                ) {
                    if (bitmap != null) Image(
                        bitmap, viewModel.name,
                        Modifier.fillMaxSize().graphicsLayer(
                            scaleX = zoom.value, scaleY = zoom.value, translationX = offset.value.x, translationY = offset.value.y,
                        ),
                    )
                }
                // Focus is requested once, so key events reach the box without a click first.
                LaunchedEffect(Unit) { requester.requestFocus() }
            }
        }
    }
}
