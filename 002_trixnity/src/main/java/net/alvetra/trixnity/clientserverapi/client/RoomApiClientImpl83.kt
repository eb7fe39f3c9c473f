package net.alvetra.trixnity.clientserverapi.client

/**
 * Returns the argument as is, so null passes through too.
 */
internal suspend fun passThrough83(it: Any?): Any? {
    return it
}
