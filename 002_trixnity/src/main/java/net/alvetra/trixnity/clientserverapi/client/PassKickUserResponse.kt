/*
 * Identity handler as a lambda value that returns the Unit it receives.
 */
package net.alvetra.trixnity.clientserverapi.client

internal val passKickUserResponse: suspend (Unit) -> Unit = { it }
