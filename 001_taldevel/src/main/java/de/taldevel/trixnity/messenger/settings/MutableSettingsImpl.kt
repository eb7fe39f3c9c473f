/*
 * Mutable settings that edit a copy of a settings container's entries.
 */
package de.taldevel.trixnity.messenger.settings

import kotlinx.serialization.json.JsonElement

data class MutableSettingsImpl<S : Settings<S>>(
    private val delegate: S,
) : MutableMap<String, JsonElement> by delegate.toMutableMap(),
    MutableSettings<S>
