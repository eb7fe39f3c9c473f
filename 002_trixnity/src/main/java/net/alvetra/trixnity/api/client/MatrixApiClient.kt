package net.alvetra.trixnity.api.client

import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

/** An HTTP client of one of the Matrix APIs, with the Json that decodes its answers. */
open class MatrixApiClient(
    val baseClient: HttpClient,
    val json: Json,
)
