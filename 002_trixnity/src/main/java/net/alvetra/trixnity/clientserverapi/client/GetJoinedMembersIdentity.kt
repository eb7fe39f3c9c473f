/*
 * Gives back the joined-members response as it is, with the same type as
 * getJoinedMembersResponse's responseHandler.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetJoinedMembers

internal suspend fun getJoinedMembersIdentity(response: GetJoinedMembers.Response): GetJoinedMembers.Response {
    return response
}
