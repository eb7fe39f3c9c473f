package de.taldevel.trixnity.messenger

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import de.taldevel.trixnity.messenger.util.RootPath
import net.alvetra.trixnity.client.store.repository.room.TrixnityRoomDatabase
import net.alvetra.trixnity.client.store.repository.room.createRoomRepositoriesModule
import net.alvetra.trixnity.core.model.UserId
import okio.FileSystem
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Registers a Koin singleton CreateRepositoriesModule for Android. It keeps each account in a Room
 * database under that account's database directory, opened through the bundled SQLite driver. Both
 * create and load build the Koin module from the same builder, but only create makes the directory
 * first.
 */
fun platformCreateRepositoriesModuleModule(): Module = module {
    single<CreateRepositoriesModule> {
        val rootPath = get<RootPath>()
        val fileSystem = get<FileSystem>()
        val context = get<Context>()
        object : CreateRepositoriesModule {
            override suspend fun create(userId: UserId, databaseKey: ByteArray?): Module {
                // The directory is created before Room is given a path inside it, so the database
                // file has a parent to live in.
                fileSystem.createDirectories(rootPath.forAccountDatabase(userId))
                return createRoomRepositoriesModule(databaseBuilder(userId))
            }

            override suspend fun load(userId: UserId, databaseKey: ByteArray?): Module = createRoomRepositoriesModule(databaseBuilder(userId))

            private fun databaseBuilder(userId: UserId): RoomDatabase.Builder<TrixnityRoomDatabase> {
                // The file is named database inside the account's directory, giving one database
                // file per account directory.
                val databasePath = rootPath.forAccountDatabase(userId).resolve("database").toString()
                return Room.databaseBuilder<TrixnityRoomDatabase>(context, databasePath).setDriver(BundledSQLiteDriver())
            }

            // Always returns null, so create and load receive no generated key.
            override suspend fun generateDatabaseKey(): ByteArray? = null
        }
    }
}
