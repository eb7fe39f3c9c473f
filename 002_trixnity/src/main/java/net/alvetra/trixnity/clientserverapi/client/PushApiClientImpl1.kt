package net.alvetra.trixnity.clientserverapi.client

/**
 * Identity handler that passes the decoded Unit result through unchanged.
 */
internal val unitResponseHandler: suspend (Unit) -> Unit = { it }
