package net.alvetra.trixnity.clientserverapi.client

/**
 * Handler that returns the decoded Unit unchanged, so no post-processing happens.
 */
internal class UnitIdentity : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) = unit
}
