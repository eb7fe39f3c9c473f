package net.alvetra.trixnity.core.serialization

import kotlinx.serialization.json.Json

/** The Json that the client, its store and its events share. */
fun createMatrixJson(): Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
