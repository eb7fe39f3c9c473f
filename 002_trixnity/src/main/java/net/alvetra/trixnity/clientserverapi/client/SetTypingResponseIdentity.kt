/*
 * Unit function object that returns its argument, for use as a handler.
 */
package net.alvetra.trixnity.clientserverapi.client

internal class SetTypingResponseIdentity : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) = unit
}
