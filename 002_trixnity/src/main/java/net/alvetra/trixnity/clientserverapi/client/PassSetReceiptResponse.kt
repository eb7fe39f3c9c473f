/*
 * Returns the given response as is, typed as nullable Any.
 */
package net.alvetra.trixnity.clientserverapi.client

internal suspend fun passSetReceiptResponse(response: Any?): Any? {
    return response
}
