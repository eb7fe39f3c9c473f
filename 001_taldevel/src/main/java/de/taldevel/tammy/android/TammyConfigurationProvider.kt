/*
 * Supplies the messenger with the Tammy configuration block: each call to configuration() logs at
 * debug level and returns the result of tammyConfiguration() unchanged.
 */
package de.taldevel.tammy.android

import de.taldevel.messenger.android.ConfigurationProvider
import de.taldevel.tammy.tammyConfiguration
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerConfiguration
import io.github.oshai.kotlinlogging.KotlinLogging

private val log = KotlinLogging.logger { }

class TammyConfigurationProvider : ConfigurationProvider {
    override fun configuration(): MatrixMultiMessengerConfiguration.() -> Unit {
        log.debug { "loading Tammy configuration" }
        return tammyConfiguration()
    }
}
