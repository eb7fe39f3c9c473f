/*
 * Returns the profile response unchanged; its type fits receiveGetProfileResponse's
 * responseHandler.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.users.GetProfile

suspend fun identityGetProfileResponse(response: GetProfile.Response): GetProfile.Response {
    return response
}
