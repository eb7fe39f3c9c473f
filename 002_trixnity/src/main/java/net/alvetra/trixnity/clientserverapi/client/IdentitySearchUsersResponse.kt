/*
 * Returns the search response unchanged; its type fits receiveSearchUsersResponse's
 * responseHandler.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.users.SearchUsers

suspend fun identitySearchUsersResponse(response: SearchUsers.Response): SearchUsers.Response {
    return response
}
