package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.push.GetPushers

/**
 * Identity handler that returns the decoded pushers response unchanged.
 */
internal val pushersResponseHandler: suspend (GetPushers.Response) -> GetPushers.Response = { it }
