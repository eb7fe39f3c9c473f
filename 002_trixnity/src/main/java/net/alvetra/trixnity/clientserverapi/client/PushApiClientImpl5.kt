package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.core.model.push.PushRule

/**
 * Identity handler that returns the decoded PushRule unchanged.
 */
class PushApiClientImpl5 : suspend (PushRule) -> PushRule {
    override suspend operator fun invoke(
        responseContent: PushRule,
    ): PushRule = responseContent
}
