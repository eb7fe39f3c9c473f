package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.push.GetPushRules

/**
 * Identity handler that returns the decoded push rules response unchanged.
 */
internal val pushRulesResponseHandler: suspend (GetPushRules.Response) -> GetPushRules.Response = { it }
