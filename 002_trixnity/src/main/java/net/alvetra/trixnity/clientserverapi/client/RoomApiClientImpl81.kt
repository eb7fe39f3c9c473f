package net.alvetra.trixnity.clientserverapi.client

/**
 * Identity handler that returns its argument unchanged, including null.
 */
private suspend fun passThrough81(it: Any?): Any? {
    return it
}
