/*
 * Function-type object that returns the SendEventResponse it receives unchanged, for use as a
 * response handler.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.SendEventResponse

class SendStateEventResponseIdentity : suspend (SendEventResponse) -> SendEventResponse {
    override suspend fun invoke(identity: SendEventResponse): SendEventResponse {
        return identity
    }
}
