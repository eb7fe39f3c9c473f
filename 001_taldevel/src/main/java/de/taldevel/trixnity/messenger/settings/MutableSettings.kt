package de.taldevel.trixnity.messenger.settings

import kotlinx.serialization.json.JsonElement

/**
 * Alias type of all mutable variants of a settings container
 */
interface MutableSettings<S : Settings<S>> : MutableMap<String, JsonElement>
