package net.alvetra.trixnity.client.store.repository.room

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase

/*
 * The client's store on Room. Entities hold plain columns and JSON; the repositories in
 * RoomRepositories.kt turn them into the client's types. This file must stand alone (only Room
 * and Kotlin types), because Room's code generator reads it by itself.
 */

/** The one account of this database. */
@Entity(tableName = "account")
data class RoomAccount(
    @PrimaryKey val id: Long = 1,
    val baseUrl: String,
    val userId: String,
    val deviceId: String,
    val accessToken: String?,
    val syncBatchToken: String?,
    val filterId: String?,
    val displayName: String?,
    val avatarUrl: String?,
)

/** A value of one kind (rooms, timeline events, state, account data, keys, media) under its key. */
@Entity(tableName = "entry", primaryKeys = ["kind", "key"])
data class RoomEntry(
    val kind: String,
    val key: String,
    val parent: String,
    val value: String,
)

@Dao
interface AccountDao {
    @Query("SELECT * FROM account WHERE id = 1")
    suspend fun get(): RoomAccount?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(account: RoomAccount)

    @Query("DELETE FROM account")
    suspend fun delete()
}

@Dao
interface EntryDao {
    @Query("SELECT * FROM entry WHERE kind = :kind AND key = :key")
    suspend fun get(kind: String, key: String): RoomEntry?

    @Query("SELECT * FROM entry WHERE kind = :kind")
    suspend fun getAll(kind: String): List<RoomEntry>

    @Query("SELECT * FROM entry WHERE kind = :kind AND parent = :parent")
    suspend fun getByParent(kind: String, parent: String): List<RoomEntry>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entries: List<RoomEntry>)

    @Query("DELETE FROM entry WHERE kind = :kind AND key = :key")
    suspend fun delete(kind: String, key: String)

    @Query("DELETE FROM entry WHERE kind = :kind AND parent = :parent")
    suspend fun deleteByParent(kind: String, parent: String)

    @Query("DELETE FROM entry")
    suspend fun deleteAll()
}

@Database(entities = [RoomAccount::class, RoomEntry::class], version = 1, exportSchema = false)
abstract class TrixnityRoomDatabase : RoomDatabase() {
    abstract fun account(): AccountDao
    abstract fun entries(): EntryDao
}
