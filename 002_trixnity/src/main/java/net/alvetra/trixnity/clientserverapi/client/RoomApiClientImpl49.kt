package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.rooms.GetThreads

internal class RoomApiClientImpl49 {
    /**
     * Identity handler: returns the decoded GetThreads response unchanged, with no
     * post-processing.
     */
    suspend operator fun invoke(response: GetThreads.Response): GetThreads.Response = response
}
