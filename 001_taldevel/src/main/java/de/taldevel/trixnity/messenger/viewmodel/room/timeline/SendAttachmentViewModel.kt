package de.taldevel.trixnity.messenger.viewmodel.room.timeline

/** An attachment being prepared before it is sent; filled in with the attachments. */
interface SendAttachmentViewModel
