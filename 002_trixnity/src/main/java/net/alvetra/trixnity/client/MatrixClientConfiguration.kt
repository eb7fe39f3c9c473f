package net.alvetra.trixnity.client

import io.ktor.client.engine.HttpClientEngine
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** What a [MatrixClient] may be set up with; the messenger applies its own settings on top. */
class MatrixClientConfiguration {
    /** How long one sync request waits on the server for news. */
    var syncTimeout: Duration = 30.seconds

    /** The HTTP engine of the API client; OkHttp when null. */
    var httpClientEngine: HttpClientEngine? = null

    /** How many events one step back in a room's timeline loads. */
    var timelinePageSize: Long = 20

    /** Marks the room as read up to an own message when it is sent. */
    var setOwnMessagesAsFullyRead: Boolean = true

    /** Forgets the local data of a room when this account leaves it. */
    var deleteRoomsOnLeave: Boolean = true
}
