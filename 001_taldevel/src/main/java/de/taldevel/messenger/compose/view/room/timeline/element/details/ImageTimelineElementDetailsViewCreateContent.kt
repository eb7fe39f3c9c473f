package de.taldevel.messenger.compose.view.room.timeline.element.details

import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.zIndex

import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.FileTransferProgressElement
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

/**
 * The MutableState fields belong to the caller, so zoom, offset and canZoom changes are shared
 * with it.
 */
private class ImageTimelineElementDetailsViewCreateContent(
    val canZoom: MutableState<Boolean>,
    val zoom: MutableState<Float>,
    val media: ByteArray,
    val state: TransformableState,
    val progress: FileTransferProgressElement,
    val offset: MutableState<Offset>,
    val element: RoomMessageTimelineElementViewModel.FileBased.Image,
    val i18n: I18nView,
    val error: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // Remembered so every recomposition hands the same FocusRequester to the box content
            // and the effect; a new instance per recomposition would split them.
            val requester = remember { FocusRequester() }
            BoxWithConstraints(
                modifier = Modifier.zIndex(0f),
            ) {
                imageTimelineElementDetailsViewCreateBoxContent(this, requester, canZoom, zoom, media, state, progress, offset, element, i18n, error)
            }
            // Runs once when the view enters the composition
            LaunchedEffect(Unit) {
                // Gets the same requester as the box content; the Unit key keeps it from
                // relaunching on recomposition.
                imageTimelineElementDetailsViewCreateEffect(requester)
            }
        }
}
