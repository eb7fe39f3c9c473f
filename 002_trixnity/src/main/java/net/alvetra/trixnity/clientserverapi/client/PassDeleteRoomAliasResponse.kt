/*
 * Identity handler that returns the response it receives, typed Any?.
 */
package net.alvetra.trixnity.clientserverapi.client

internal suspend fun passDeleteRoomAliasResponse(response: Any?): Any? {
    return response
}
