package de.taldevel.trixnity.messenger.settings

import kotlinx.serialization.json.JsonElement

/**
 * Container type suitable for storing settings.
 * The container will always hold a [Map] of type [Map]<[String], [JsonElement]>.
 */
interface Settings<S : Settings<S>> : Map<String, JsonElement>
