package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.SendEventResponse

/**
 * Handler that returns the decoded SendEventResponse unchanged, without further processing.
 * It returns its argument unchanged, so no mapping is applied.
 */
class SendEventResponseIdentity : suspend (SendEventResponse) -> SendEventResponse {
    override suspend fun invoke(identity: SendEventResponse): SendEventResponse {
        return identity
    }
}
