package net.alvetra.trixnity.clientserverapi.client

/**
 * Identity function that returns any value, null included, unchanged.
 */
internal suspend fun passThrough85(it: Any?): Any? {
    return it
}
