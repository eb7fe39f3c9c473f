/*
 * Models the per-room markers a client sets: read receipts, read markers, typing notices and room
 * account data. The receipt, typing and account data resources take their target from the path,
 * while SetReadMarkers sends up to three event ids in one body. The account data pair reads and
 * writes raw content that no class in this file types.
 */
package net.alvetra.trixnity.clientserverapi.model.rooms

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId

/** `POST /_matrix/client/v3/rooms/{roomId}/receipt/{receiptType}/{eventId}` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/receipt/{receiptType}/{eventId}")
@HttpMethod(HttpMethodType.POST)
data class SetReceipt(
    val roomId: RoomId,
    val receiptType: ReceiptType,
    val eventId: EventId,
) {
    /**
     * Receipt kinds as they appear in the path: m.read, m.read.private and m.fully_read.
     */
    @Serializable
    enum class ReceiptType {
        @SerialName("m.read") READ,
        @SerialName("m.read.private") PRIVATE_READ,
        @SerialName("m.fully_read") FULLY_READ,
    }

    /**
     * threadId scopes the receipt to one thread; when it is left null, the body names no thread.
     */
    @Serializable
    data class Request(@SerialName("thread_id") val threadId: String? = null)
}

/** `POST /_matrix/client/v3/rooms/{roomId}/read_markers` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/read_markers")
@HttpMethod(HttpMethodType.POST)
data class SetReadMarkers(val roomId: RoomId) {
    /**
     * Each marker is optional, so one call can move any subset of the three.
     */
    @Serializable
    data class Request(
        @SerialName("m.fully_read") val fullyRead: EventId? = null,
        @SerialName("m.read") val read: EventId? = null,
        @SerialName("m.read.private") val privateRead: EventId? = null,
    )
}

/** `PUT /_matrix/client/v3/rooms/{roomId}/typing/{userId}` */
@Serializable
@Resource("/_matrix/client/v3/rooms/{roomId}/typing/{userId}")
@HttpMethod(HttpMethodType.PUT)
data class SetTyping(
    val roomId: RoomId,
    val userId: UserId,
) {
    /**
     * Set typing to false to end the notice; timeout is null unless given.
     */
    @Serializable
    data class Request(
        val typing: Boolean,
        /** How long in milliseconds the user stays typing. */
        val timeout: Long? = null,
    )
}

/** `GET /_matrix/client/v3/user/{userId}/rooms/{roomId}/account_data/{type}`: the content. */
@Serializable
@Resource("/_matrix/client/v3/user/{userId}/rooms/{roomId}/account_data/{type}")
@HttpMethod(HttpMethodType.GET)
data class GetRoomAccountData(
    val userId: UserId,
    val roomId: RoomId,
    val type: String,
)

/** `PUT /_matrix/client/v3/user/{userId}/rooms/{roomId}/account_data/{type}`; the body is the content. */
@Serializable
@Resource("/_matrix/client/v3/user/{userId}/rooms/{roomId}/account_data/{type}")
@HttpMethod(HttpMethodType.PUT)
data class SetRoomAccountData(
    val userId: UserId,
    val roomId: RoomId,
    val type: String,
)
