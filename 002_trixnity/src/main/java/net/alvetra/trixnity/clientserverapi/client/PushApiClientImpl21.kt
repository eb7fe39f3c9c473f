package net.alvetra.trixnity.clientserverapi.client

/**
 * Identity handler that returns the decoded Unit content unchanged.
 */
class PushApiClientImpl21 : suspend (Unit) -> Unit {
    override suspend operator fun invoke(responseContent: Unit): Unit
        = responseContent
}
