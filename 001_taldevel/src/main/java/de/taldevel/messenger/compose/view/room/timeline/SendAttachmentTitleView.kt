/*
 * Contract for composables that render the attachment-sending title from a
 * SendAttachmentViewModel; SendAttachmentTitle resolves it from DI.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.SendAttachmentViewModel

interface SendAttachmentTitleView {
    @Composable
    fun create(sendAttachmentViewModel: SendAttachmentViewModel)
}
