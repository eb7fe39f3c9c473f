package net.alvetra.trixnity.clientserverapi.model.media

import io.ktor.http.ContentType
import io.ktor.utils.io.ByteReadChannel

/** A downloaded or uploaded file: its bytes as a channel and its headers. */
class Media(
    val content: ByteReadChannel,
    val contentLength: Long?,
    val contentType: ContentType?,
    val contentDisposition: String? = null,
)
