package net.alvetra.trixnity.clientserverapi.client

/**
 * Response handler that returns the decoded value unchanged.
 */
internal val passUnbanUserResponse: suspend (Unit) -> Unit = { it }
