package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import net.alvetra.trixnity.clientserverapi.model.sync.Sync

/** The sync endpoint, a long poll. */
class SyncApiClientImpl(private val baseClient: MatrixClientServerApiBaseClient) {

    /** Waits up to [timeout] milliseconds for changes since [since]; the request may take longer than that. */
    suspend fun sync(
        since: String?,
        timeout: Long,
        filter: String?,
        fullState: Boolean = false,
    ): Result<Sync.Response> = runCatching {
        val longPollMillis = timeout + REQUEST_TIMEOUT_MS
        baseClient.request(
            Sync(filter = filter, since = since, fullState = fullState.takeIf { it }, timeout = timeout),
            Sync.serializer(),
            requestBuilder = {
                timeout {
                    requestTimeoutMillis = longPollMillis
                    socketTimeoutMillis = longPollMillis
                }
            },
        ) { response -> response.body<Sync.Response>() }
    }

    private companion object {
        /** The time a request may take besides the server's wait, as for every other request. */
        const val REQUEST_TIMEOUT_MS = 120_000L
    }
}
