package net.alvetra.trixnity.client.store

import net.alvetra.trixnity.client.store.repository.room.RoomAccount

/** The account row: server, ids, token and the sync position. */
interface AccountRepository {
    suspend fun get(): RoomAccount?
    suspend fun save(account: RoomAccount)
    suspend fun delete()
}

/** JSON values by kind and key; [getByParent] reads all values of one room. */
interface EntryRepository {
    suspend fun get(kind: String, key: String): String?
    suspend fun getAll(kind: String): Map<String, String>
    suspend fun getByParent(kind: String, parent: String): Map<String, String>
    suspend fun save(kind: String, key: String, parent: String = "", value: String)
    suspend fun delete(kind: String, key: String)
    suspend fun deleteByParent(kind: String, parent: String)
    suspend fun deleteAll()
}
