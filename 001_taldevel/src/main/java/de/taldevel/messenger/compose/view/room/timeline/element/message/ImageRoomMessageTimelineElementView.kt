/*
 * Renders image messages in a room timeline as a one-line caption, an inline preview and a compact
 * form inside reply pills. Each preview reads the element's thumbnail flow as Compose state, so
 * the view recomposes once bytes arrive. While there is no thumbnail, an image icon with the file
 * name takes its place. In both the preview and the fallback, a long press opens the action menu
 * and a tap calls onSave. The class at the end registers these three composables with the generic
 * file-based view, keyed by the image element class.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.FileName
import de.taldevel.messenger.compose.view.files.toImageBitmap
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.messenger.compose.view.room.timeline.element.util.shortenFileName
import de.taldevel.messenger.compose.view.theme.getDp
import de.taldevel.messenger.compose.view.theme.messengerColors
import de.taldevel.messenger.compose.view.theme.messengerIcons
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel
import org.jetbrains.compose.resources.decodeToImageBitmap

@Composable
fun ImageMessageElementOverlay(
    element: RoomMessageTimelineElementViewModel.FileBased.Image
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The caption joins the shortened file name and the size with a single space, and maxLines
        // = 1 keeps it to one line even when both are long.
        Text(
            text = shortenFileName(element) + " " + element.size,
            color = MaterialTheme.messengerColors.metaDataPreview,
            maxLines = 1
        )
    }
}

@Composable
fun ColumnScope.MessageImage(
    element: RoomMessageTimelineElementViewModel.FileBased.Image,
    showActionMenu: () -> Unit,
    onSave: () -> Unit,
) {
    // This is null until thumbnail bytes are present, and that null is what selects the fallback
    // below.
    val thumbnail: ByteArray? by element.thumbnail.collectAsState()
    // The decode is keyed on the thumbnail bytes, so it reruns only when they change, not on every
    // recomposition.
    val bitmap = remember(thumbnail) { thumbnail?.toImageBitmap() }
    if (bitmap != null) {
        MessageImageImpl(bitmap, showActionMenu, onSave)
    } else {
        MessageImageFallback(element, showActionMenu, onSave)
    }
}

@Composable
fun ColumnScope.MessageImageImpl(
    bitmap: ImageBitmap,
    showActionMenu: () -> Unit,
    onSave: () -> Unit
) {
    // The image fills the width and its height is clamped between 50 and 300 dp. ContentScale.Fit
    // keeps the aspect ratio inside that box, so a wide image is drawn shorter than 300 dp rather
    // than cropped.
    Image(
        bitmap = bitmap,
        contentDescription = "",
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(3.dp)
            .fillMaxWidth()
            .heightIn(
                min = 50.dp,
                max = with(LocalDensity.current) { 300.dp },
            )
            .clip(RoundedCornerShape(8.dp))
            .pointerInput(Unit) {
                // One detector handles both gestures on the image: a long press opens the action
                // menu and a plain tap calls onSave.
                detectTapGestures(
                    onLongPress = { showActionMenu() },
                    onTap = { onSave() }
                )
            }
            .buttonPointerModifier(),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun ColumnScope.MessageImageFallback(
    element: RoomMessageTimelineElementViewModel.FileBased.Image,
    showActionMenu: () -> Unit,
    onSave: () -> Unit
) {
    // i18n supplies the icon's content description, so the fallback still has accessible text.
    val i18n = get<I18nView>()
    Column(
        modifier = Modifier
            .padding(10.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = MaterialTheme.messengerIcons.typeImage,
            contentDescription = i18n.commonImage(),
            modifier = Modifier
                .pointerInput(Unit) {
                    // The gestures are attached to the icon only, so taps on the file name below
                    // it do nothing.
                    detectTapGestures(
                        onLongPress = { showActionMenu() },
                        onTap = { onSave() }
                    )
                }
                .size(64.dp)
                .buttonPointerModifier()
        )
        // The full element name is shown here, while the overlay caption uses the shortened name.
        FileName(element.name)
    }
}

@Composable
fun ImageReplyElement(
    holder: TimelineElementHolderViewModel,
    element: RoomMessageTimelineElementViewModel.FileBased.Image
) {
    val i18n = get<I18nView>()
    // The lambda is the content drawn inside the reply pill, beside whatever the pill itself draws
    // for the holder.
    ReferencedMessagePill(holder, {
        val thumbnail by element.thumbnail.collectAsState()
        // Here the bytes are decoded with decodeToImageBitmap on each recomposition, without
        // remember, and the height is capped at 100 dp so the pill stays compact.
        thumbnail
            ?.let { bytes ->
                Image(
                    bitmap = bytes.decodeToImageBitmap(),
                    contentDescription = "",
                    modifier = Modifier.heightIn(max = 100.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
            ?: Column(
                modifier = Modifier.padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon size comes from the bodySmall text style through getDp, not from a
                // fixed dp value like the 64 dp fallback icon.
                Icon(
                    imageVector = MaterialTheme.messengerIcons.typeImage,
                    contentDescription = i18n.commonImage(),
                    modifier = Modifier.size(getDp(MaterialTheme.typography.bodySmall))
                )
                FileName(element.name)
            }
    })

}

/** `m.image`: its thumbnail (else an icon), name and size below; a tap opens it full screen. */
class ImageRoomMessageTimelineElementView : FileBasedTimelineElementView<RoomMessageTimelineElementViewModel.FileBased.Image>(
    RoomMessageTimelineElementViewModel.FileBased.Image::class,
    { ImageMessageElementOverlay(it) },
    { holder, element -> ImageReplyElement(holder, element) },
    { _, element, showActionMenu, onSave -> MessageImage(element, showActionMenu, onSave) },
)
