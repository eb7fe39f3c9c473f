/*
 * Wraps the media endpoints of the base client, and each call returns a Result, so any thrown
 * exception becomes a failure instead of propagating. Uploads wrap a Media in an OutgoingContent
 * body. The three download methods split the mxc URI into server name and media id, build the
 * matching request, and run the caller's handler on the decoded Media inside the request's
 * response callback. That decoding goes through the nested decoder, which every call here creates
 * with forceJson off and no serializer.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.media.DownloadMedia
import net.alvetra.trixnity.clientserverapi.model.media.DownloadMediaWithFileName
import net.alvetra.trixnity.clientserverapi.model.media.GetMediaConfig
import net.alvetra.trixnity.clientserverapi.model.media.GetThumbnail
import net.alvetra.trixnity.clientserverapi.model.media.Media
import net.alvetra.trixnity.clientserverapi.model.media.ThumbnailResizingMethod
import net.alvetra.trixnity.clientserverapi.model.media.UploadMedia
import net.alvetra.trixnity.clientserverapi.model.media.splitMxcUri

/** Upload, download and thumbnails of `mxc://` media; downloads hand the [Media] to a handler that reads it. */
class MediaApiClientImpl(private val baseClient: MatrixClientServerApiBaseClient) {

    /**
     * The response is decoded as GetMediaConfig.Response through ktor's body conversion.
     */
    suspend fun getConfig(): Result<GetMediaConfig.Response> = runCatching {
        baseClient.request(GetMediaConfig, GetMediaConfig.serializer()) { response ->
            response.body<GetMediaConfig.Response>()
        }
    }

    /** Uploads [media] and answers its `mxc://` URI. */
    suspend fun upload(media: Media, filename: String? = null): Result<String> = runCatching {
        // The body is read from the Media through MediaContent, and only contentUri of the decoded
        // response is returned.
        baseClient.request(UploadMedia(filename), UploadMedia.serializer(), MediaContent(media)) { response ->
            response.body<UploadMedia.Response>()
        }.contentUri
    }

    /**
     * The handler's result becomes the request's result inside a Result. A failure in splitting
     * the URI, in the request or in the handler all end up as a failed Result.
     */
    suspend fun <T> download(mxcUri: String, handler: suspend (Media) -> T): Result<T> = runCatching {
        val (serverName, mediaId) = splitMxcUri(mxcUri)
        // The decoder returns Any?, so its value is cast to T without a check; it is the handler's
        // own T.
        baseClient.request(DownloadMedia(serverName, mediaId), DownloadMedia.serializer()) { response ->
            @Suppress("UNCHECKED_CAST")
            MediaResponseDecoder(handler, false, baseClient, null)(response) as T
        }
    }

    /** Downloads with [fileName] as the name the server gives the file. */
    suspend fun <T> download(mxcUri: String, fileName: String, handler: suspend (Media) -> T): Result<T> =
        runCatching {
            // This follows the same flow as the other download, with fileName added to the
            // request.
            val (serverName, mediaId) = splitMxcUri(mxcUri)
            baseClient.request(
                DownloadMediaWithFileName(serverName, mediaId, fileName),
                DownloadMediaWithFileName.serializer(),
            ) { response ->
                @Suppress("UNCHECKED_CAST")
                MediaResponseDecoder(handler, false, baseClient, null)(response) as T
            }
        }

    /**
     * width and height go into GetThumbnail unchanged, and method may be null.
     */
    suspend fun <T> downloadThumbnail(
        mxcUri: String,
        width: Long,
        height: Long,
        method: ThumbnailResizingMethod? = null,
        handler: suspend (Media) -> T,
    ): Result<T> = runCatching {
        val (serverName, mediaId) = splitMxcUri(mxcUri)
        baseClient.request(
            GetThumbnail(serverName, mediaId, width, height, method),
            GetThumbnail.serializer(),
        ) { response ->
            @Suppress("UNCHECKED_CAST")
            MediaResponseDecoder(handler, false, baseClient, null)(response) as T
        }
    }

    /**
     * This keeps the general decoder shape of the other endpoints. With forceJson false and no
     * serializer, as every call in this class passes, only response.body() runs.
     */
    internal class MediaResponseDecoder(
        private val responseHandler: (suspend (Media) -> Any?),
        private val forceJson: Boolean,
        private val client: MatrixApiClient,
        private val responseSerializer: KSerializer<Media>?
    ) {
        // Decodes the response body as Media and hands it to the response handler.
        suspend operator fun invoke(response: HttpResponse): Any? {
            val responseBody: Media =
                if (forceJson) client.json.decodeFromString<Media>(responseSerializer ?: serializer(), response.bodyAsText())
                else if (responseSerializer == null) response.body()
                else client.json.decodeFromJsonElement<Media>(responseSerializer, response.body<JsonElement>())
            // The handler's value is returned as Any?, which callers cast back to T.
            return responseHandler(responseBody)
        }
    }
}

/** The bytes of a [Media] as a request body. */
private class MediaContent(private val media: Media) : OutgoingContent.ReadChannelContent() {
    /**
     * Both properties read from media on each access, and a null length leaves the body length
     * undeclared.
     */
    override val contentType: ContentType? get() = media.contentType
    override val contentLength: Long? get() = media.contentLength
    override fun readFrom(): ByteReadChannel = media.content
}
