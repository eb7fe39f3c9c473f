package de.taldevel.trixnity.messenger

import de.taldevel.trixnity.messenger.util.RootPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.alvetra.trixnity.client.media.MediaStore
import net.alvetra.trixnity.client.media.okio.OkioMediaStore
import net.alvetra.trixnity.core.model.UserId
import okio.FileSystem
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Registers a Koin singleton CreateMediaStore. It resolves RootPath and FileSystem once, then on
 * each call builds an OkioMediaStore rooted at that account's media directory.
 */
fun platformCreateMediaStoreModule(): Module = module {
    single<CreateMediaStore> {
        val rootPath = get<RootPath>()
        val filesystem = get<FileSystem>()
        object : CreateMediaStore {
            override suspend fun invoke(userId: UserId): MediaStore {
                // The store is created on Dispatchers.IO, keeping this file-backed construction
                // off the caller's dispatcher.
                return withContext(Dispatchers.IO) {
                    OkioMediaStore(rootPath.forAccountMedia(userId), filesystem)
                }
            }
        }
    }
}
