/*
 * Returns the same global account data content it receives, without copying or checking it.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.core.model.events.GlobalAccountDataEventContent

suspend fun identityGlobalAccountDataEventContent(
    content: GlobalAccountDataEventContent
): GlobalAccountDataEventContent {
    return content
}
