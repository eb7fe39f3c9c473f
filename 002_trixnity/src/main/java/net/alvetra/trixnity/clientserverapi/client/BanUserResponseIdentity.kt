/*
 * A suspending function type that hands its Unit response back unchanged.
 */
package net.alvetra.trixnity.clientserverapi.client

class BanUserResponseIdentity : suspend (Unit) -> Unit {
    override suspend fun invoke(response: Unit) {
        return response
    }
}
