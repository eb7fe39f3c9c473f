package de.taldevel.trixnity.messenger.util

/** A file picked, pasted or shared to be sent: its name, size and MIME type when known, and its bytes, read when needed. */
class FileDescriptor(
    val fileName: String,
    val fileSize: Long?,
    val mimeType: String?,
    val read: suspend () -> ByteArray,
)

/** How far an up- or download is: [progress] from 0 to 1, and as text ("1.2 MB / 3.0 MB"). */
data class FileTransferProgressElement(val progress: Float, val formattedProgress: String)

/** Text and files that another app shares into this one. */
class SharedContent(val text: String?, val files: List<FileDescriptor>)
