/*
 * Stores the settings as one UTF-8 text file through an okio FileSystem, creating any missing
 * parent directories when the object is built. Each write replaces the file's contents. A read
 * returns null while the file does not exist yet.
 */
package de.taldevel.trixnity.messenger.settings

import de.taldevel.trixnity.messenger.util.IOOrDefault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer

class FileSystemSettingsStorage(
    private val path: okio.Path,
    private val fileSystem: okio.FileSystem,
) : SettingsStorage {

    init {
        // A path with no parent skips directory creation.
        path.parent?.let { dir ->
            if (fileSystem.exists(dir).not()) {
                fileSystem.createDirectories(dir)
            }
        }
    }

    override suspend fun write(settings: String) {
        withContext(Dispatchers.IOOrDefault) {
            fileSystem.sink(path).buffer().use { sink: BufferedSink ->
                sink.writeUtf8(settings)
            }
        }
    }

    override suspend fun read(): String? {
        // A missing file yields null instead of an exception.
        return if (fileSystem.exists(path)) {
            withContext(Dispatchers.IOOrDefault) {
                fileSystem.source(path).buffer().use { source: BufferedSource ->
                    source.readUtf8()
                }
            }
        } else null
    }
}
