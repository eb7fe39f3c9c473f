/*
 * Contract for composables that render the attachment-sending view from a SendAttachmentViewModel,
 * so implementations can be swapped.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.SendAttachmentViewModel

interface SendAttachmentView {
    @Composable
    fun create(sendAttachmentViewModel: SendAttachmentViewModel)
}
