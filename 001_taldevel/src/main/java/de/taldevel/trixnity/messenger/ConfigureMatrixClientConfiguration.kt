/*
 * Implementations adjust a MatrixClientConfiguration by being invoked with it as receiver.
 */
package de.taldevel.trixnity.messenger

import net.alvetra.trixnity.client.MatrixClientConfiguration

interface ConfigureMatrixClientConfiguration {
    operator fun MatrixClientConfiguration.invoke()
}
