package net.alvetra.trixnity.client.media

/** Where the client keeps downloaded and uploaded media, by their URL. */
interface MediaStore {
    suspend fun addMedia(url: String, content: ByteArray)
    suspend fun getMedia(url: String): PlatformMedia?
    suspend fun deleteMedia(url: String)
    suspend fun changeMediaUrl(oldUrl: String, newUrl: String)
    suspend fun clearCache()
}

/** A media file that the store holds. */
interface PlatformMedia {
    suspend fun toByteArray(): ByteArray
}

/** Progress of an up- or download. */
data class FileTransferProgress(val transferred: Long, val total: Long?)
