/*
 * Identity handler: invoke returns the Unit it receives.
 */
package net.alvetra.trixnity.clientserverapi.client

internal class InviteUserResponseIdentity {
    suspend operator fun invoke(response: Unit): Unit = response
}
