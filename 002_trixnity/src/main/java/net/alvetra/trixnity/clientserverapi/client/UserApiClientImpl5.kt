package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.users.GetDisplayName

/**
 * Identity step: the parsed response is passed on exactly as received.
 */
internal suspend fun GetDisplayName.Response.userApiClientImpl5(): GetDisplayName.Response = this
