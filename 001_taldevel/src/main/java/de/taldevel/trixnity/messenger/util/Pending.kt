// PENDING: placeholders until the attachments land; delete each when its real declaration is in.
package de.taldevel.trixnity.messenger.util

/** A file picked or pasted to be sent. */
interface FileDescriptor
