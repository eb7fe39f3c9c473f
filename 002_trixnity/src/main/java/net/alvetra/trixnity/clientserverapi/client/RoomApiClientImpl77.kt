package net.alvetra.trixnity.clientserverapi.client

/**
 * Response handler that returns the decoded value unchanged.
 */
internal val passThroughUnit77: suspend (Unit) -> Unit = { it }
