package net.alvetra.trixnity.clientserverapi.client

internal class RoomApiClientImpl5 {
    /**
     * Pass-through handler for Unit responses; returns its argument without any side effects.
     */
    suspend operator fun invoke(response: Unit): Unit = response
}
