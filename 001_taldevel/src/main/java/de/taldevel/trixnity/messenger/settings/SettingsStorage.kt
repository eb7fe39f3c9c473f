package de.taldevel.trixnity.messenger.settings

/**
 * Where a settings container is kept, as one serialized string.
 */
interface SettingsStorage {
    /**
     * Replaces the stored settings.
     */
    suspend fun write(settings: String)

    /**
     * The stored settings, or null when nothing was written yet.
     */
    suspend fun read(): String?
}
