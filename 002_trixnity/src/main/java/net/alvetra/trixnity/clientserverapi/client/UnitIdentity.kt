package net.alvetra.trixnity.clientserverapi.client

/**
 * Returns Unit unchanged. It fits the `suspend (Unit) -> R` handler that unitResponseParser
 * expects.
 */
internal suspend fun unitIdentity(
    unit: Unit
): Unit {
    return unit
}

/**
 * Handler that returns the decoded Unit unchanged, so no post-processing happens.
 * It ignores its Unit argument; a no-op step with nothing returned.
 */
internal class UnitIdentity : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) = unit
}
