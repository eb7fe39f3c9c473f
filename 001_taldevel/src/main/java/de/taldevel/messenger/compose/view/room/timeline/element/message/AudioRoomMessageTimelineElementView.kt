/*
 * Renders audio messages in a room timeline with Compose. The full form shows a tappable audio
 * icon over the file name, plus a check mark once the media is downloaded. The reply form shows a
 * smaller icon and the name inside a ReferencedMessagePill. The class at the end passes both
 * composables to FileBasedTimelineElementView as its reply and message renderers, with an empty
 * lambda in the remaining slot.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.FileName
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.message.bubble.ReferencedMessagePill
import de.taldevel.messenger.compose.view.theme.messengerIcons
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

import kotlinx.coroutines.flow.map

/**
 * Only the 64dp icon takes gestures: a tap calls onSave and a long press calls showActionMenu. The
 * file name and the check mark react to neither.
 */
@Composable
fun MessageAudio(
    element: RoomMessageTimelineElementViewModel.FileBased.Audio,
    showActionMenu: () -> Unit,
    onSave: () -> Unit
) {
    // The localized strings here serve only as content descriptions for the icons.
    val i18n = get<I18nView>()

    // true once the media has been downloaded
    val finished = remember { element.downloadMediaResult.map { it != null } }.collectAsState(false)

    Column(
        modifier = Modifier
            .padding(10.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row {
            Column(
                modifier = Modifier.padding(start = 30.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = MaterialTheme.messengerIcons.typeAudio,
                    contentDescription = i18n.commonAudio(),
                    modifier = Modifier.size(64.dp)
                        .pointerInput(Unit) {
                            // Because the key is Unit, this gesture detector is started once and
                            // keeps running across recompositions instead of being restarted.
                            detectTapGestures(
                                onTap = {
                                    onSave()
                                },
                                onLongPress = {
                                    showActionMenu()
                                })

                        }.buttonPointerModifier()
                )
                FileName(element.name)
            }

            // collectAsState starts at false, so the check mark and its spacer stay hidden until
            // downloadMediaResult emits a non-null value.
            if (finished.value) {
                Spacer(Modifier.size(10.dp))
                // Centered vertically so the small check mark lines up with the middle of the
                // taller icon-and-name column.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    tint = Color.DarkGray,
                    contentDescription = i18n.messageContentDownloadCompleted(),
                    modifier = Modifier.align(Alignment.CenterVertically),
                )
            }
        }
    }
}

/**
 * The reply form takes no callbacks and installs no gesture handling. It uses a 30dp dark gray
 * icon instead of the 64dp tappable one.
 */
@Composable
fun ReplyMessageAudio(
    holder: TimelineElementHolderViewModel,
    element: RoomMessageTimelineElementViewModel.FileBased.Audio,
) {
    val i18n = get<I18nView>()

    // The holder goes to the pill, and the icon and name are passed in as its content.
    ReferencedMessagePill(holder) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = MaterialTheme.messengerIcons.typeAudio,
                contentDescription = i18n.commonAudio(),
                modifier = Modifier.size(30.dp),
                tint = Color.DarkGray,
            )
            FileName(element.name)
        }
    }
}

/** `m.audio`: an icon and the name; a tap saves. */
class AudioRoomMessageTimelineElementView : FileBasedTimelineElementView<RoomMessageTimelineElementViewModel.FileBased.Audio>(
    RoomMessageTimelineElementViewModel.FileBased.Audio::class,
    {},
    { holder, element -> ReplyMessageAudio(holder, element) },
    { _, element, showActionMenu, onSave -> MessageAudio(element, showActionMenu, onSave) },
)
