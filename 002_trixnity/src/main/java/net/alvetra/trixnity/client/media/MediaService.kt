/*
 * Serves media through a read-through cache. getMedia and getThumbnail look in the MediaStore
 * first, and only on a miss download through the API, write the bytes to the store and read them
 * back, so the caller gets the store's PlatformMedia either way. Uploads run the other way: the
 * bytes are sent, then stored under the URI the server returned. When a progress flow is passed,
 * it is updated with bytes transferred against the total.
 */
package net.alvetra.trixnity.client.media

import io.ktor.http.ContentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.flow.MutableStateFlow
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.media.Media
import java.io.ByteArrayOutputStream

/** Up- and downloads of media, kept in the [MediaStore]. */
class MediaService(
    private val api: MatrixClientServerApiClientImpl,
    private val mediaStore: MediaStore,
) {
    /** The media of [uri] (`mxc://`), from the store or else downloaded into it. */
    suspend fun getMedia(
        uri: String,
        progress: MutableStateFlow<FileTransferProgress?>? = null,
    ): Result<PlatformMedia> = runCatching {
        mediaStore.getMedia(uri) ?: run {
            val bytes = api.media.download(uri) { media -> media.readAll(progress) }.getOrThrow()
            mediaStore.addMedia(uri, bytes)
            // Reading back after addMedia returns the stored copy; if the store kept nothing,
            // checkNotNull throws and runCatching turns that into a failed Result.
            checkNotNull(mediaStore.getMedia(uri))
        }
    }

    /** A thumbnail of [uri] of about [width] × [height], kept apart from the full media. */
    suspend fun getThumbnail(
        uri: String,
        width: Long,
        height: Long,
        progress: MutableStateFlow<FileTransferProgress?>? = null,
    ): Result<PlatformMedia> = runCatching {
        val key = "$uri?width=$width&height=$height"
        mediaStore.getMedia(key) ?: run {
            val bytes = api.media.downloadThumbnail(uri, width, height) { media -> media.readAll(progress) }.getOrThrow()
            mediaStore.addMedia(key, bytes)
            checkNotNull(mediaStore.getMedia(key))
        }
    }

    /** Uploads [content] and keeps it in the store under the `mxc://` URI that it got. */
    suspend fun upload(
        content: ByteArray,
        contentType: ContentType,
        fileName: String? = null,
        progress: MutableStateFlow<FileTransferProgress?>? = null,
    ): Result<String> = runCatching {
        // Upload progress has only two points: 0 of size before the request and size of size after
        // it, with nothing reported in between.
        progress?.value = FileTransferProgress(0, content.size.toLong())
        val uri = api.media.upload(
            Media(ByteReadChannel(content), content.size.toLong(), contentType), fileName,
        ).getOrThrow()
        progress?.value = FileTransferProgress(content.size.toLong(), content.size.toLong())
        mediaStore.addMedia(uri, content)
        uri
    }

    /**
     * Buffers the whole body in memory, reading 8192-byte chunks until readAvailable returns -1
     * and publishing the running byte count after each chunk; the total is contentLength and may
     * be null.
     */
    private suspend fun Media.readAll(progress: MutableStateFlow<FileTransferProgress?>?): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        progress?.value = FileTransferProgress(0, contentLength)
        while (true) {
            val read = content.readAvailable(buffer)
            if (read == -1) break
            out.write(buffer, 0, read)
            progress?.value = FileTransferProgress(out.size().toLong(), contentLength)
        }
        return out.toByteArray()
    }
}
