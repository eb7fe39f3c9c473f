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
