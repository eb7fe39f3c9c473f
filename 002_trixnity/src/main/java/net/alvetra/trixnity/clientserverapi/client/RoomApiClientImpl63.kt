package net.alvetra.trixnity.clientserverapi.client

/**
 * Identity handler for Unit results that passes the decoded value through unchanged.
 */
class RoomApiClientImpl63 : suspend (Unit) -> Unit {
    override suspend fun invoke(response: Unit) {
        return response
    }
}
