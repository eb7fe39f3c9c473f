/*
 * Identity handler whose invoke returns the GetThreads.Response it is given.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetThreads

internal class GetThreadsResponseIdentity {
    suspend operator fun invoke(response: GetThreads.Response): GetThreads.Response = response
}
