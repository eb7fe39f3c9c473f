package de.taldevel.trixnity.messenger.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Holds the settings [S] in memory and keeps them in [storage] as JSON, written through [serializer].
 * [factory] makes the typed container from its entries.
 */
open class SettingsHolderImpl<S : Settings<S>>(
    private val storage: SettingsStorage,
    private val serializer: JsonDelegateSerializer<S>,
    private val factory: (Map<String, JsonElement>) -> S,
    private val state: MutableStateFlow<S> = MutableStateFlow(factory(emptyMap())),
) : SettingsHolder<S>, StateFlow<S> by state {
    private val initialized = MutableStateFlow(false)
    private val mutex = Mutex()

    override suspend fun init() = mutex.withLock {
        if (initialized.value) return@withLock
        val stored = storage.read()
        if (stored == null) storage.write(Json.encodeToString(serializer, state.value))
        else state.value = Json.decodeFromString(serializer, stored)
        initialized.value = true
    }

    override suspend fun update(updater: (current: MutableSettings<S>, final: S) -> Unit) {
        waitForInit()
        mutex.withLock {
            val current = MutableSettingsImpl(state.value)
            // the final view reads through to the entries that the updater changes
            updater(current, factory(current))
            val updated = factory(current.toMap())
            storage.write(Json.encodeToString(serializer, updated))
            state.value = updated
        }
    }

    override suspend fun waitForInit() {
        initialized.first { it }
    }
}
