/*
 * Looks up the SendAttachmentTitleView implementation from DI and hands title rendering to it,
 * passing the view model straight through.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.SendAttachmentViewModel

@Composable
fun SendAttachmentTitle(sendAttachmentViewModel: SendAttachmentViewModel) {
    val sendAttachmentTitleView = DI.get<SendAttachmentTitleView>()
    sendAttachmentTitleView.create(sendAttachmentViewModel)
}
