package net.alvetra.trixnity.clientserverapi.client

/**
 * Identity handler that returns its argument unchanged, including null.
 */
internal suspend fun passThrough81(it: Any?): Any? {
    return it
}
