package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.users.GetAvatarUrl

/**
 * Identity step: the parsed response is passed on exactly as received.
 */
internal suspend fun GetAvatarUrl.Response.userApiClientImpl3(): GetAvatarUrl.Response = this
