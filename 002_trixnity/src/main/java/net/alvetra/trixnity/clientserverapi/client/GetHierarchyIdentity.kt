/*
 * Returns the given hierarchy response unchanged, with the same type as getHierarchyResponse's
 * responseHandler.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetHierarchy

internal suspend fun getHierarchyIdentity(response: GetHierarchy.Response): GetHierarchy.Response {
    return response
}
