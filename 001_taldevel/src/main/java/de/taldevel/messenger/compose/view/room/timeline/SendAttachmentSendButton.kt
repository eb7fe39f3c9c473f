/*
 * Exposes the attachment send button as a composable that looks up the
 * SendAttachmentSendButtonView implementation with get.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.SendAttachmentViewModel

@Composable
fun SendAttachmentSendButton(
    sendAttachmentViewModel: SendAttachmentViewModel
) {
    get<SendAttachmentSendButtonView>().create(sendAttachmentViewModel)
}
