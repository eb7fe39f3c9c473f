package de.taldevel.tammy

import de.taldevel.messenger.compose.view.messengerViewModule
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerConfiguration
import de.taldevel.trixnity.messenger.platformCreateMediaStoreModule
import de.taldevel.trixnity.messenger.platformCreateRepositoriesModuleModule

/** The configuration of this app: its name and id, its texts, and its modules after the messenger's views. */
fun tammyConfiguration(): MatrixMultiMessengerConfiguration.() -> Unit = {
    appName = "Tammy"
    appId = "de.taldevel.tammy"
    appVersion = "1.0.0"
    imprint = tammyImprint(appName, appVersion)
    privacyPolicy = PRIVACY_POLICY
    licenses = LICENSES
    modules = listOf(
        messengerViewModule(),
        tammyModule(),
        platformCreateRepositoriesModuleModule(),
        platformCreateMediaStoreModule(),
    )
}
