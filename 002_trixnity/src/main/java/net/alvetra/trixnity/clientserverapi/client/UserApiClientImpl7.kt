package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.users.Filters

/**
 * Identity step: the receiver is returned as the same object.
 */
internal suspend fun Filters.userApiClientImpl7(): Filters = this
