/*
 * Draws a video message in three ways: a one-line summary of name, duration and size, a full block
 * with the thumbnail or a fallback icon above the file name, and a reply pill for when another
 * message quotes the video. Each view collects the element's thumbnail flow with null as the start
 * value. So the icon shows first and the image replaces it once bytes arrive and convert. The
 * class at the end passes the three composables to FileBasedTimelineElementView, keyed by the
 * Video view-model class.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.FileName
import de.taldevel.messenger.compose.view.common.SmallSpacer
import de.taldevel.messenger.compose.view.files.toImageBitmap
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.messenger.compose.view.room.timeline.element.util.shortenFileName
import de.taldevel.messenger.compose.view.theme.getDp
import de.taldevel.messenger.compose.view.theme.messengerColors
import de.taldevel.messenger.compose.view.theme.messengerIcons
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.util.formatDuration

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Only a single Text sits in the row, and maxLines of 1 cuts off a long name or size instead of
 * wrapping onto a second line.
 */
@Composable
fun VideoMessageElementOverlay(element: RoomMessageTimelineElementViewModel.FileBased.Video) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Builds one line as "name, duration size", without the duration when it is unknown. The
        // duration is taken as milliseconds, so 90000 is formatted as 90 seconds.
        Text(
            text = shortenFileName(element).let { fileName ->
                val duration = element.duration?.let { formatDuration(it.toDuration(DurationUnit.MILLISECONDS)) + " " }.orEmpty()
                "$fileName, $duration${element.size}"
            },
            color = MaterialTheme.messengerColors.metaDataPreview,
            maxLines = 1,
        )
    }
}

@Composable
fun ColumnScope.VideoMessageContent(
    holder: BaseTimelineElementHolderViewModel,
    element: RoomMessageTimelineElementViewModel.FileBased.Video,
    showMenuAction: () -> Unit,
    onSave: () -> Unit,
) {
    val i18n: I18nView = get()
    // Starts as null and recomposes on every emission of the flow, so a thumbnail that loads later
    // replaces the icon without any other trigger.
    val videoThumbnail = element.thumbnail.collectAsState(null).value
    Box(
        Modifier.padding(top = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // The safe call makes the value null when nothing has been collected yet, and the
                // branch below picks between image and icon on that value.
                videoThumbnail?.toImageBitmap().let { thumbnail ->
                    if (thumbnail != null) {
                        // Both sides are held between 64 and 400 dp, and Fit keeps the aspect
                        // ratio. A large 16:9 thumbnail is drawn 400 dp wide and 225 dp high, with
                        // its corners rounded by the clip.
                        Image(
                            bitmap = thumbnail,
                            contentDescription = "",
                            modifier = Modifier
                                .heightIn(min = 64.dp, max = 400.dp)
                                .widthIn(min = 64.dp, max = 400.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .openVideoOnTouch(element, showMenuAction, onSave)
                                .buttonPointerModifier(),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        // The fallback gets the same gesture and pointer modifiers, so a video
                        // without a thumbnail still responds to a tap or long press.
                        Icon(
                            MaterialTheme.messengerIcons.typeVideo,
                            contentDescription = i18n.commonVideo(),
                            modifier = Modifier
                                .size(64.dp)
                                .openVideoOnTouch(element, showMenuAction, onSave)
                                .buttonPointerModifier(),
                            tint = Color.DarkGray,
                        )
                    }
                }
                // The name appears under the image or the icon alike, followed by a small spacer
                // that separates it from what comes next in the column.
                FileName(element.name)
                SmallSpacer()
            }
        }
    }
}

/**
 * Lets the thumbnail and the icon share one gesture setup instead of repeating the detector in
 * both branches.
 */
@Composable
private fun Modifier.openVideoOnTouch(
    video: RoomMessageTimelineElementViewModel.FileBased.Video,
    showMenuAction: () -> Unit,
    onSave: () -> Unit,
): Modifier =
    then(
        pointerInput(Unit) {
            // Only a tap and a long press are handled. A short touch calls onSave and a press held
            // past the long-press timeout calls showMenuAction. Other gestures, such as a double
            // tap, are left undetected.
            detectTapGestures(
                onLongPress = { showMenuAction() },
                onTap = { onSave() },
            )
        }
    )

@Composable
fun VideoReplyElement(
    holder: TimelineElementHolderViewModel,
    element: RoomMessageTimelineElementViewModel.FileBased.Video,
) {
    val i18n: I18nView = get()
    // Collected outside the pill's content lambda, so the state read belongs to this composable
    // and each new thumbnail recomposes the pill.
    val videoImage = element.thumbnail.collectAsState(null).value
    ReferencedMessagePill(
        holder,
        content = {
            val thumbnail = videoImage?.toImageBitmap()
            if (thumbnail != null) {
                // Stacks the video icon over the centre of the thumbnail so the quoted item reads
                // as a video, not a still image. The height is capped at 100 dp to keep the pill
                // short.
                Box {
                    Image(
                        thumbnail,
                        contentDescription = "",
                        modifier = Modifier
                            .heightIn(max = 100.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    Icon(
                        MaterialTheme.messengerIcons.typeVideo,
                        contentDescription = i18n.commonVideo(),
                        modifier = Modifier
                            .size(25.dp)
                            .align(Alignment.Center),
                        tint = Color.DarkGray,
                    )
                }
            } else {
                // Without a thumbnail, the pill shows the icon and the file name stacked and
                // centred instead of a preview.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Sized from the bodySmall text style through getDp, so the icon matches the
                    // height of the small text beside it instead of a fixed dp value.
                    Icon(
                        MaterialTheme.messengerIcons.typeVideo,
                        contentDescription = i18n.commonVideo(),
                        modifier = Modifier.size(getDp(MaterialTheme.typography.bodySmall)),
                    )
                    FileName(element.name)
                }
            }
        },
    )
}

/** `m.video`: its thumbnail (else an icon) and name, duration and size below; a tap saves. */
class VideoRoomMessageTimelineElementView : FileBasedTimelineElementView<RoomMessageTimelineElementViewModel.FileBased.Video>(
    RoomMessageTimelineElementViewModel.FileBased.Video::class,
    { VideoMessageElementOverlay(it) },
    { holder, element -> VideoReplyElement(holder, element) },
    { holder, element, showMenuAction, onSave -> VideoMessageContent(holder, element, showMenuAction, onSave) },
)
