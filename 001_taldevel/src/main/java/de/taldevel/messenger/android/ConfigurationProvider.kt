package de.taldevel.messenger.android

import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerConfiguration

/**
 * Gives the app's configuration to [MatrixMultiMessengerService]; the service finds the app's
 * implementation through its meta-data `de.taldevel.messenger.android.ConfigurationProvider`.
 */
interface ConfigurationProvider {
    fun configuration(): MatrixMultiMessengerConfiguration.() -> Unit
}
