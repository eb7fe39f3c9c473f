package net.alvetra.trixnity.clientserverapi.client

/**
 * Response handler that returns the decoded value unchanged.
 */
internal val passThroughUnit75: suspend (Unit) -> Unit = { it }
