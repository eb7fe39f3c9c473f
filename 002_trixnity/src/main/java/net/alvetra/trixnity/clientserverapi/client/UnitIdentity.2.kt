package net.alvetra.trixnity.clientserverapi.client

/**
 * Ignores its Unit argument; a no-op step with nothing returned.
 */
class UnitIdentity : suspend (Unit) -> Unit {
    override suspend fun invoke(identity: Unit) {
    }
}
