/*
 * Keeps each media file as a flat file under basePath, named by the hex SHA-256 of its URL, so the
 * same URL always maps to the same file name. All file work runs on Dispatchers.IO. getMedia hands
 * out a handle only when the file exists, and the handle reads the bytes only when asked.
 * getTemporaryFile copies the file into the system temporary directory for viewers that need a
 * path, and the caller deletes the copy through TemporaryFile.
 */
package net.alvetra.trixnity.client.media.okio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.alvetra.trixnity.client.media.MediaStore
import net.alvetra.trixnity.client.media.PlatformMedia
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path

/** Keeps each media file under [basePath], named by the SHA-256 of its URL. */
class OkioMediaStore(
    private val basePath: Path,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
) : MediaStore {
    /**
     * Hashing keeps the ':' and '/' of an mxc URI out of the file name and gives every URL a
     * fixed-length name.
     */
    private fun pathOf(url: String): Path = basePath / url.encodeUtf8().sha256().hex()

    override suspend fun addMedia(url: String, content: ByteArray): Unit = withContext(Dispatchers.IO) {
        // The directory is created on every write, so the first write succeeds, and so does a
        // write after clearCache removed basePath.
        fileSystem.createDirectories(basePath)
        fileSystem.write(pathOf(url)) { write(content) }
    }

    override suspend fun getMedia(url: String): PlatformMedia? = withContext(Dispatchers.IO) {
        pathOf(url).takeIf { fileSystem.exists(it) }?.let { OkioPlatformMedia(it, fileSystem) }
    }

    override suspend fun deleteMedia(url: String): Unit = withContext(Dispatchers.IO) {
        fileSystem.delete(pathOf(url))
    }

    override suspend fun changeMediaUrl(oldUrl: String, newUrl: String): Unit = withContext(Dispatchers.IO) {
        // Moves the cached bytes to the name for the new URL; when nothing is stored under the old
        // URL, nothing happens.
        if (fileSystem.exists(pathOf(oldUrl))) fileSystem.atomicMove(pathOf(oldUrl), pathOf(newUrl))
    }

    override suspend fun clearCache(): Unit = withContext(Dispatchers.IO) {
        // Deletes basePath itself along with all files; the next addMedia creates it again.
        fileSystem.deleteRecursively(basePath)
    }
}

/** A stored media file; [getTemporaryFile] gives a copy that a viewer may open by path. */
class OkioPlatformMedia(
    private val path: Path,
    private val fileSystem: FileSystem,
) : PlatformMedia {
    override suspend fun toByteArray(): ByteArray = withContext(Dispatchers.IO) {
        fileSystem.read(path) { readByteArray() }
    }

    suspend fun getTemporaryFile(): Result<TemporaryFile> = runCatching {
        withContext(Dispatchers.IO) {
            // The nanoTime part keeps two copies of the same media from getting the same name.
            val temporary = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "media-${System.nanoTime()}-${path.name}"
            fileSystem.copy(path, temporary)
            TemporaryFile(temporary, fileSystem)
        }
    }

    /**
     * The copy stays until delete is called; nothing here removes it automatically.
     */
    class TemporaryFile(val path: Path, private val fileSystem: FileSystem) {
        suspend fun delete() = withContext(Dispatchers.IO) { fileSystem.delete(path) }
    }
}
