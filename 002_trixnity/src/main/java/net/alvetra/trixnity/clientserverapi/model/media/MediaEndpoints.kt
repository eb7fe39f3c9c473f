/*
 * Describes the Matrix media endpoints as Ktor resource classes. Constructor properties fill the
 * {placeholders} of the path, and any property that no placeholder names becomes a query
 * parameter. Nested Response classes give the JSON answers. splitMxcUri turns a content URI, such
 * as the contentUri an upload returns, into the serverName and mediaId that the download and
 * thumbnail resources take.
 */
package net.alvetra.trixnity.clientserverapi.model.media

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType

/** The server name and media id of an `mxc://{serverName}/{mediaId}` URI. */
fun splitMxcUri(mxcUri: String): Pair<String, String> {
    val parts = mxcUri.removePrefix("mxc://").split("/")
    require(mxcUri.startsWith("mxc://") && parts.size == 2 && parts.none { it.isEmpty() }) {
        "not an mxc URI: $mxcUri"
    }
    return parts[0] to parts[1]
}

/** `POST /_matrix/media/v3/upload?filename=` with the bytes as body. */
@Serializable
@Resource("/_matrix/media/v3/upload")
@HttpMethod(HttpMethodType.POST)
data class UploadMedia(val filename: String? = null) {
    @Serializable
    data class Response(@SerialName("content_uri") val contentUri: String)
}

/** `GET /_matrix/client/v1/media/download/{serverName}/{mediaId}` */
@Serializable
@Resource("/_matrix/client/v1/media/download/{serverName}/{mediaId}")
@HttpMethod(HttpMethodType.GET)
data class DownloadMedia(val serverName: String, val mediaId: String)

/** `GET /_matrix/client/v1/media/download/{serverName}/{mediaId}/{fileName}` */
@Serializable
@Resource("/_matrix/client/v1/media/download/{serverName}/{mediaId}/{fileName}")
@HttpMethod(HttpMethodType.GET)
data class DownloadMediaWithFileName(val serverName: String, val mediaId: String, val fileName: String)

@Serializable
enum class ThumbnailResizingMethod {
    @SerialName("crop") CROP,
    @SerialName("scale") SCALE,
}

/** `GET /_matrix/client/v1/media/thumbnail/{serverName}/{mediaId}?width=&height=&method=` */
@Serializable
@Resource("/_matrix/client/v1/media/thumbnail/{serverName}/{mediaId}")
@HttpMethod(HttpMethodType.GET)
data class GetThumbnail(
    val serverName: String,
    val mediaId: String,
    val width: Long,
    val height: Long,
    val method: ThumbnailResizingMethod? = null,
)

/** `GET /_matrix/client/v1/media/config` */
@Serializable
@Resource("/_matrix/client/v1/media/config")
@HttpMethod(HttpMethodType.GET)
object GetMediaConfig {
    @Serializable
    data class Response(@SerialName("m.upload.size") val maxUploadSize: Long? = null)
}
