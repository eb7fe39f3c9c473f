/*
 * The profile's settings as JSON maps. MatrixMessengerSettings reads the account list and wraps
 * the object under "base" in MatrixMessengerBaseSettings, whose getters read each appearance or
 * privacy key with a default when it is missing. The holder stores them through a SettingsStorage.
 * setBase writes one base key, and base turns one base value into a StateFlow.
 */
package de.taldevel.trixnity.messenger

import de.taldevel.trixnity.messenger.settings.JsonDelegateSerializer
import de.taldevel.trixnity.messenger.settings.NestedSettingsView
import de.taldevel.trixnity.messenger.settings.Settings
import de.taldevel.trixnity.messenger.settings.SettingsHolder
import de.taldevel.trixnity.messenger.settings.SettingsHolderImpl
import de.taldevel.trixnity.messenger.settings.SettingsStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.core.model.UserId
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

enum class ThemeMode {
    DEFAULT, LIGHT, DARK
}

/**
 * The settings of the messenger; [base] holds those of its appearance and privacy.
 */
class MatrixMessengerSettings(map: Map<String, JsonElement>) : Settings<MatrixMessengerSettings>, Map<String, JsonElement> by map {
    /**
     * Builds a new view on each access. A missing "base" entry gives empty base settings, all at
     * their defaults, while a value that is not an object makes jsonObject throw.
     */
    val base: MatrixMessengerBaseSettings get() = MatrixMessengerBaseSettings(get(MatrixMessengerBaseSettings.KEY)?.jsonObject ?: emptyMap())

    /** The accounts of this profile, each with its own settings. */
    val accounts: Map<UserId, JsonObject>
        get() = get(ACCOUNTS)?.jsonObject?.mapKeys { UserId(it.key) }?.mapValues { it.value.jsonObject } ?: emptyMap()

    object Serializer : JsonDelegateSerializer<MatrixMessengerSettings>("MatrixMessengerSettings", ::MatrixMessengerSettings)

    companion object {
        // Key of the account map; MatrixMessenger writes it with full user ids as keys.
        const val ACCOUNTS = "accounts"
    }
}

@NestedSettingsView(MatrixMessengerBaseSettings.KEY)
class MatrixMessengerBaseSettings(map: Map<String, JsonElement>) : Map<String, JsonElement> by map {
    /**
     * A packed Compose colour, or null for the app's default accent.
     */
    val accentColor: Long? get() = get("accentColor")?.jsonPrimitive?.longOrNull
    /**
     * Null when unset; a stored name that is not a ThemeMode makes valueOf throw
     * IllegalArgumentException.
     */
    val themeMode: ThemeMode? get() = get("themeMode")?.jsonPrimitive?.contentOrNull?.let { ThemeMode.valueOf(it) }
    /**
     * False when unset or not a boolean.
     */
    fun isHighContrast(): Boolean = get("highContrast")?.jsonPrimitive?.booleanOrNull ?: false

    /** The factor by which the UI is scaled. */
    val uiSize: Float get() = get("uiSize")?.jsonPrimitive?.floatOrNull ?: 1f
    /**
     * Both sending settings default to true when unset or not a boolean, so sending stays on until
     * switched off.
     */
    val sendReadReceipts: Boolean get() = get("sendReadReceipts")?.jsonPrimitive?.booleanOrNull ?: true
    val sendTypingNotifications: Boolean get() = get("sendTypingNotifications")?.jsonPrimitive?.booleanOrNull ?: true

    companion object {
        /**
         * Also the key that setBase writes into, so reading and writing always address the same
         * object.
         */
        const val KEY = "base"
    }
}

interface MatrixMessengerSettingsHolder : SettingsHolder<MatrixMessengerSettings>

/**
 * Takes only the storage; the serializer and the map constructor are fixed here.
 */
class MatrixMessengerSettingsHolderImpl(storage: SettingsStorage) : MatrixMessengerSettingsHolder,
    SettingsHolderImpl<MatrixMessengerSettings>(storage, MatrixMessengerSettings.Serializer, ::MatrixMessengerSettings)

/** Sets [key] of the base settings to [value]. */
suspend fun MatrixMessengerSettingsHolder.setBase(key: String, value: JsonElement) = update { current, _ ->
    current[MatrixMessengerBaseSettings.KEY] = JsonObject(current[MatrixMessengerBaseSettings.KEY]?.jsonObject.orEmpty() + (key to value))
}

/** A value of the base settings, kept up to date while [scope] runs. */
fun <T> MatrixMessengerSettingsHolder.base(scope: CoroutineScope, get: (MatrixMessengerBaseSettings) -> T): StateFlow<T> =
    map { get(it.base) }.stateIn(scope, SharingStarted.Eagerly, get(value.base))
