/*
 * Reviews one file before it is sent and uploads it as a room message. The view model exposes the
 * name, the formatted size and, for image MIME types, the file's bytes as a preview. send turns
 * itself off and uploads through uploadFile while the shared progress flow feeds uploadProgress.
 * On success it passes the message to sendMessage and closes; on failure it shows the error and
 * turns sending back on. uploadFile reads the whole file, uploads it and chooses the message type
 * from the MIME type.
 */
package de.taldevel.trixnity.messenger.viewmodel.room.timeline

import de.taldevel.trixnity.messenger.util.FileDescriptor
import de.taldevel.trixnity.messenger.util.FileTransferProgressElement
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.util.formatSize
import de.taldevel.trixnity.messenger.viewmodel.util.toElement
import io.ktor.http.ContentType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.media.FileTransferProgress
import net.alvetra.trixnity.core.model.events.m.room.FileInfo
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/** An attachment to review before it is sent: its name, size, an image's [preview], the upload's progress and error. */
interface SendAttachmentViewModel {
    val fileName: String
    val fileSize: String?
    val mimeType: String?
    val preview: StateFlow<ByteArray?>
    val uploadProgress: StateFlow<FileTransferProgressElement?>
    val error: StateFlow<String?>
    val sendEnabled: StateFlow<Boolean>
    fun send()
    fun cancel()
}

/** Uploads [file] to the room, then hands its message to [sendMessage]; [onClose] ends the review. */
class SendAttachmentViewModelImpl(
    viewModelContext: ViewModelContext,
    private val client: MatrixClient,
    private val file: FileDescriptor,
    private val sendMessage: (RoomMessageEventContent) -> Unit,
    private val onClose: () -> Unit,
) : SendAttachmentViewModel, ViewModelContext by viewModelContext {
    private val progress = MutableStateFlow<FileTransferProgress?>(null)
    override val fileName = file.fileName
    override val fileSize = file.fileSize?.let(::formatSize)
    override val mimeType = file.mimeType
    /**
     * Reads the file once at start, and only for image types; a failing read leaves the preview
     * null, and other types never emit.
     */
    override val preview = flow { if (mimeType?.startsWith("image/") == true) emit(runCatching { file.read() }.getOrNull()) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)
    override val uploadProgress = progress.map { it?.toElement() }.stateIn(coroutineScope, SharingStarted.Eagerly, null)
    override val error = MutableStateFlow<String?>(null)
    override val sendEnabled = MutableStateFlow(true)

    override fun send() {
        // Turned off before the upload starts so another send cannot begin while one is running.
        sendEnabled.value = false
        // Clears the error of an earlier failed try.
        error.value = null
        coroutineScope.launch {
            client.uploadFile(file, progress)
                .onSuccess {
                    sendMessage(it)
                    onClose()
                }.onFailure {
                    // Falls back to the exception's string when it has no message, and turns
                    // sending back on so the user can try again.
                    error.value = it.message ?: it.toString()
                    sendEnabled.value = true
                }
        }
    }

    override fun cancel() = onClose()
}

/** Uploads [file] and makes its message by the MIME type: an image, a video, audio or a file. */
suspend fun MatrixClient.uploadFile(
    file: FileDescriptor,
    progress: MutableStateFlow<FileTransferProgress?>? = null,
): Result<RoomMessageEventContent.FileBased> = runCatching {
    // The file is read fully into memory, and its byte count becomes the size in FileInfo.
    val bytes = file.read()
    // Without a MIME type the upload is typed as octet-stream and becomes a plain file message.
    val mimeType = file.mimeType ?: "application/octet-stream"
    // getOrThrow turns an upload failure into a failure of the whole result.
    val url = media.upload(bytes, ContentType.parse(mimeType), file.fileName, progress).getOrThrow()
    val info = FileInfo(mimeType, bytes.size.toLong())
    // The part before the slash chooses the type: "image/png" gives an Image, "text/plain" falls
    // to File. The file name serves as both body and file name.
    when (mimeType.substringBefore('/')) {
        "image" -> RoomMessageEventContent.Image(file.fileName, url, info, file.fileName)
        "video" -> RoomMessageEventContent.Video(file.fileName, url, info, file.fileName)
        "audio" -> RoomMessageEventContent.Audio(file.fileName, url, info, file.fileName)
        else -> RoomMessageEventContent.File(file.fileName, url, info, file.fileName)
    }
}
