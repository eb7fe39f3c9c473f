/*
 * holds an optional dependsOn string and a free-form JSON object, both null by default.
 */
package de.taldevel.trixnity.messenger.secrets

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SecretByteArrayKeyInfo(
    val dependsOn: String? = null,
    val extra: JsonObject? = null,
)
