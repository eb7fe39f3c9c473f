package net.alvetra.trixnity.clientserverapi.client

/**
 * Response handler that returns the decoded value unchanged.
 */
internal val passSetRoomAliasResponse: suspend (Unit) -> Unit = { it }
