/*
 * Declares the replaceable contract for the attachment send button, built from the attachment's
 * view model.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.SendAttachmentViewModel

interface SendAttachmentSendButtonView {
    @Composable
    fun create(
        sendAttachmentViewModel: SendAttachmentViewModel
    )
}
