package de.taldevel.trixnity.messenger

import net.alvetra.trixnity.core.model.UserId
import org.koin.core.module.Module

/**
 * Create a repository module for the user.
 */
interface CreateRepositoriesModule {
    /**
     * Create a new repository module for the user.
     */
    suspend fun create(userId: UserId, databaseKey: ByteArray?): Module?

    /**
     * Load a repository module for the user.
     */
    suspend fun load(userId: UserId, databaseKey: ByteArray?): Module

    /**
     * Generate a database key for the user.
     * This is used when creating and loading a repository module.
     */
    suspend fun generateDatabaseKey(): ByteArray?
}
