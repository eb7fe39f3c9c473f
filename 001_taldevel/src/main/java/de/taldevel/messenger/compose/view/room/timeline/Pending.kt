// PENDING: placeholders until the attachments land; delete each when its real composable is in.
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.InputAreaViewModel

@Composable
fun SendPreviewContent(sendPreviewViewModel: InputAreaViewModel, isEmojiPickerVisible: Boolean, onShowEmoji: () -> Unit) {
}
