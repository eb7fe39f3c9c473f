package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.push.GetNotifications

/**
 * Identity handler that returns the decoded notifications response unchanged.
 */
class PushApiClientImpl3 : suspend (GetNotifications.Response) -> GetNotifications.Response {
    override suspend operator fun invoke(
        responseContent: GetNotifications.Response,
    ): GetNotifications.Response = responseContent
}
