/*
 * Registers one Room database, built from the given builder, and two repositories that share it
 * through Koin's `get()`. Each repository method forwards to a DAO call. The entry repository
 * turns the returned rows into key-to-value maps.
 */
package net.alvetra.trixnity.client.store.repository.room

import androidx.room.RoomDatabase
import net.alvetra.trixnity.client.store.AccountRepository
import net.alvetra.trixnity.client.store.EntryRepository
import org.koin.core.module.Module
import org.koin.dsl.module

/** The Koin module of the client's repositories, on the Room database that [builder] builds. */
fun createRoomRepositoriesModule(builder: RoomDatabase.Builder<TrixnityRoomDatabase>): Module = module {
    // `single` keeps one database instance, and both repositories below resolve that same
    // instance.
    single { builder.build() }
    single<AccountRepository> { RoomAccountRepository(get()) }
    single<EntryRepository> { RoomEntryRepository(get()) }
}

internal class RoomAccountRepository(private val db: TrixnityRoomDatabase) : AccountRepository {
    override suspend fun get(): RoomAccount? = db.account().get()
    override suspend fun save(account: RoomAccount) = db.account().save(account)
    override suspend fun delete() = db.account().delete()
}

internal class RoomEntryRepository(private val db: TrixnityRoomDatabase) : EntryRepository {
    /**
     * The answer is null when no row has this kind and key.
     */
    override suspend fun get(kind: String, key: String): String? = db.entries().get(kind, key)?.value
    /**
     * Each key appears once per kind, because (kind, key) is the primary key, so `associate` drops
     * nothing here.
     */
    override suspend fun getAll(kind: String): Map<String, String> =
        db.entries().getAll(kind).associate { it.key to it.value }

    override suspend fun getByParent(kind: String, parent: String): Map<String, String> =
        db.entries().getByParent(kind, parent).associate { it.key to it.value }

    /**
     * One entry goes in as a one-element list; the REPLACE strategy overwrites any row with the
     * same kind and key.
     */
    override suspend fun save(kind: String, key: String, parent: String, value: String) =
        db.entries().save(listOf(RoomEntry(kind, key, parent, value)))

    override suspend fun delete(kind: String, key: String) = db.entries().delete(kind, key)
    override suspend fun deleteByParent(kind: String, parent: String) = db.entries().deleteByParent(kind, parent)
    /**
     * This wipes the account row as well as every entry, so after it `AccountRepository.get()`
     * answers null.
     */
    override suspend fun deleteAll() {
        db.entries().deleteAll()
        db.account().delete()
    }
}
