package net.alvetra.trixnity.clientserverapi.client

/**
 * Response handler that returns the decoded value unchanged.
 */
internal val passForgetRoomResponse: suspend (Unit) -> Unit = { it }
