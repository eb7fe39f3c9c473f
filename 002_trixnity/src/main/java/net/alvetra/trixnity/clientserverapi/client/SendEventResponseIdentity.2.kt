package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.SendEventResponse

/**
 * Handler that returns the decoded SendEventResponse unchanged, without further processing.
 */
internal class SendEventResponseIdentity : suspend (SendEventResponse) -> SendEventResponse {
    override suspend fun invoke(response: SendEventResponse) = response
}
