package de.taldevel.trixnity.messenger

import org.koin.core.module.Module

/** What an app sets up the messenger with: its name and ids, texts and the Koin modules it adds. */
open class MatrixMessengerConfiguration {
    var appName: String = "Messenger"
    var appId: String = "de.taldevel.messenger"
    var appVersion: String = ""
    var sendLogsEmailAddress: String? = null

    /** The imprint as Markdown, shown in the app info. */
    var imprint: String? = null

    /** The privacy policy and the licences as Markdown, shown in the app info. */
    var privacyPolicy: String? = null
    var licenses: String? = null

    /** Media larger than this are not held in memory as a whole. */
    var maxMediaSizeInMemory: Long = 10L * 1024 * 1024

    /** The homeserver that adding an account suggests. */
    var defaultHomeServer: String = ""

    /** The app's modules, loaded after the messenger's own. */
    var modules: List<Module> = listOf()
}
